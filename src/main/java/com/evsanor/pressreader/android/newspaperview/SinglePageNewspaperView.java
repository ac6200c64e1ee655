/*
 * Shows one page per screen: getPages wraps the requested page alone, and normalize keeps every
 * page as it is, so pages are never paired.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.core.model.PageInfo;

import java.util.Collections;
import java.util.List;

/**
 * The page view that shows one page at a time.
 */
public class SinglePageNewspaperView extends BaseRenderView {

    public SinglePageNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<PageInfo> getPages(PageInfo page) {
        // The list is immutable, so callers cannot add a second page to it.
        return Collections.singletonList(page);
    }

    @Override
    protected PageInfo normalize(PageInfo page) {
        return page;
    }

    @Override
    public boolean isSinglePage() {
        return true;
    }
}
