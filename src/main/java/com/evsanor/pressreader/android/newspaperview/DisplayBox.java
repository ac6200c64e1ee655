package com.evsanor.pressreader.android.newspaperview;

import android.graphics.RectF;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.PageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the page view shows its pages and their articles on screen, worked out from the view's
 * size, the pages' sizes and the zoom. refresh() works it out again; it is safe to read from any
 * thread.
 */
public final class DisplayBox {
    private final BaseRenderView view;
    private final List<ArticleBox> pageBoxes = new ArrayList<ArticleBox>();
    private final List<ArticleBlock> blocks = new ArrayList<ArticleBlock>();

    DisplayBox(BaseRenderView view) {
        this.view = view;
    }

    /**
     * Lays the pages shown side by side, the spread fitted into the view between its paddings and
     * centred, then zoomed and moved as the user did.
     */
    public synchronized void refresh() {
        pageBoxes.clear();
        blocks.clear();
        List<PageInfo> pages = view.getShownPages();
        // Nothing is laid out before the view has a size and a page; both lists then stay empty.
        float areaWidth = view.getWidth();
        float areaHeight = view.getHeight() - view.paddingTop - view.paddingBottom;
        if (pages.isEmpty() || areaWidth <= 0 || areaHeight <= 0) {
            return;
        }
        float spreadWidth = 0;
        float[] ratios = new float[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            ratios[i] = view.getAspectRatio(pages.get(i));
            // Each page's width at height 1. Example: two pages with ratio 1.25 give a spread 1.6
            // wide.
            spreadWidth += 1f / ratios[i];
        }
        // the spread's size with a page height of 1, fitted into the area
        float scale = Math.min(areaWidth / spreadWidth, areaHeight);
        // Continuing the example: an area of 1000 x 800 gives scale min(625, 800) = 625, so the
        // pages are 500 wide and 625 high, with left 0 and 87.5 to spare above and below.
        float left = (areaWidth - spreadWidth * scale) / 2f;
        for (int i = 0; i < pages.size(); i++) {
            float width = scale / ratios[i];
            float height = scale;
            float top = view.paddingTop + (areaHeight - height) / 2f;
            RectF rect = new RectF(left, top, left + width, top + height);
            // The zoom and the move apply to the fitted layout.
            view.transform(rect);
            ArticleBox box = new ArticleBox(pages.get(i), rect);
            pageBoxes.add(box);
            for (Article article : pages.get(i).articles) {
                ArticleBlock block = new ArticleBlock(article);
                for (RectF bounds : article.boxes) {
                    // Article boxes are mapped through their page's box, so they follow the zoom.
                    block.rects.add(box.toView(bounds));
                }
                blocks.add(block);
            }
            left += width;
        }
    }

    /** The pages on screen, left to right. */
    public synchronized List<ArticleBox> getPageBoxes() {
        // An empty layout is worked out again on each read. Copies are returned, so callers can
        // walk them while a refresh runs.
        if (pageBoxes.isEmpty()) {
            refresh();
        }
        return new ArrayList<ArticleBox>(pageBoxes);
    }

    /** The articles of the pages on screen. */
    public synchronized List<ArticleBlock> getBlocks() {
        if (pageBoxes.isEmpty()) {
            refresh();
        }
        return new ArrayList<ArticleBlock>(blocks);
    }

    /** The page at a point of the view, or null. */
    public synchronized ArticleBox findPage(float x, float y) {
        // The lock is reentrant, so calling the synchronized getter is fine. Pages do not overlap;
        // the first match is taken.
        for (ArticleBox box : getPageBoxes()) {
            if (box.rect.contains(x, y)) {
                return box;
            }
        }
        return null;
    }

    /** The article at a point of the view, or null. */
    public synchronized ArticleBlock findArticle(float x, float y) {
        for (ArticleBlock block : getBlocks()) {
            if (block.contains(x, y)) {
                return block;
            }
        }
        return null;
    }
}
