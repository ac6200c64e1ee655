package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.core.model.PageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The page view that shows spreads: page 1 alone, then the even page on the left and the next
 * odd page on the right (the other way round in a right-to-left issue). A last even page stands
 * alone.
 */
public class DoublePageNewspaperView extends BaseRenderView {

    public DoublePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<PageInfo> getPages(PageInfo page) {
        List<PageInfo> pages = new ArrayList<PageInfo>();
        pages.add(page);
        // Page 1 stands alone, as does a page with no right partner.
        PageInfo right = page.isFirstPage() ? null : page.getRightPage();
        if (right != null) {
            // Index 0 puts the right page on the left of the screen in a right-to-left issue.
            pages.add(isRightToLeft() ? 0 : 1, right);
        }
        return pages;
    }

    @Override
    protected PageInfo normalize(PageInfo page) {
        // A right page is kept as its spread's left page, if it has one.
        PageInfo left = page.isRightPage() ? page.getLeftPage() : null;
        return left != null ? left : page;
    }

    @Override
    public boolean isSinglePage() {
        return false;
    }
}
