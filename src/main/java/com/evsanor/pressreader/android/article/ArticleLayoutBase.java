package com.evsanor.pressreader.android.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.ArticlePart;

/**
 * A view that lays out one article (or one part of it) at a text scale. Subclasses build the
 * content in load() and rebuild or restyle it when the geometry or the scale changes.
 */
public abstract class ArticleLayoutBase extends FrameLayout {

    /** Told of a long press, in screen coordinates. */
    public interface OnLongPressListener {
        void onLongPress(int x, int y);
    }

    protected Article article;
    protected ArticlePart part;
    /** Address that article images are fetched from. */
    protected String baseUrl;
    /** Text scale step, the page's body class "scale&lt;n&gt;". */
    protected int scale = 2;
    protected OnLongPressListener longPressListener;

    /**
     * This constructor is the one layout inflation uses.
     */
    public ArticleLayoutBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScale(int scale) {
        // Setting the scale the view already has does not restyle it again.
        if (this.scale != scale) {
            this.scale = scale;
            applyScale();
        }
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        longPressListener = listener;
    }

    /** Lays the article out again for the current size. */
    public abstract void refresh();

    /** Applies a changed scale. */
    public abstract void applyScale();

    /** Shows the article; part, if given, is the part to start with. */
    public abstract void load(Article article, String baseUrl, ArticlePart part);
}
