package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.model.Article;
import com.evsanor.pressreader.android.core.model.ArticleLink;
import com.evsanor.pressreader.android.core.model.Link;
import com.evsanor.pressreader.android.core.model.MediaResource;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.model.PageLink;
import com.evsanor.pressreader.android.core.util.KeyCodeMapper;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ep.odyssey.ReadingTracker;

/**
 * The page view of the reader: it draws the page (or the spread) shown, with the article
 * highlights, the words searched for and the comment counts, and turns touches into the reader's
 * events. A horizontal swipe turns the page, a tap opens what is under it (a link, a video, an
 * article), a long press selects an article, a double tap zooms, and two fingers zoom and move.
 *
 * Page pictures come from the files (IssueIndex.loadPageBitmap), or from the PDF through
 * the reading tracker when the issue is read as PDF; they load in the background.
 */
public abstract class BaseRenderView extends View {
    private static final float MAX_ZOOM = 4f;
    private static final int HIGHLIGHT_COLOR = 0x302196F3;
    private static final int CURRENT_ARTICLE_COLOR = 0x602196F3;
    private static final int SEARCH_COLOR = 0x80FFEB3B;

    /** Told when what the user reads on screen changed (zoom or move), for the reading report. */
    public interface ReadingMapListener {
        void onReadingMapChanged();
    }

    /** Told of the user's touches on the pages. */
    public interface OnRenderEventListener {
        /** An article was tapped at a point of the view; state is how many parts it has. */
        void onArticleTap(Article article, PointF point, int state);

        /** An article was long pressed. */
        void onArticleSelected(Article article);

        void onSwipe(boolean horizontal, boolean up);

        /** A tap on nothing in particular. */
        void onSingleTap();

        /** A tap on a link, a page or article reference, or a media object. */
        void onObjectClick(Object link);

        /** Another page (the left page of the spread) is shown. */
        void onPageChanged(PageInfo page);
    }

    /** What a page view shows, to be shown again, in this view or the other one. */
    public static class RenderViewState {
        public PageInfo page;
        boolean singlePage;
        float zoom = 1f;
        float panX;
        float panY;
    }

    private static final ExecutorService loader = Executors.newSingleThreadExecutor();

    private final DisplayBox displayBox = new DisplayBox(this);
    private final LruCache<Integer, Bitmap> bitmaps = new LruCache<Integer, Bitmap>(6);
    private final Map<Integer, Future<?>> loading = new HashMap<Integer, Future<?>>();
    /** The pages that have no picture: they are drawn as plain sheets. */
    private final Set<Integer> missing = new HashSet<Integer>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;

    PageInfo currentPage;
    int paddingTop;
    int paddingBottom;
    private OnRenderEventListener listener;
    private ReadingMapListener readingMapListener;
    private ReadingTracker controller;
    private boolean pdf;
    private boolean rightToLeft;
    private int pageBackground = Color.WHITE;
    private String searchText;
    private Article highlightedArticle;
    private float zoom = 1f;
    private float panX;
    private float panY;

    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        gestures = new GestureDetector(context, new Gestures());
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                notifyReadingMap();
            }
        });
    }

    /** The pages shown for the current page, left to right as on screen. */
    protected abstract List<PageInfo> getPages(PageInfo page);

    /** The page to keep as current when a page is asked for: itself, or its spread's left page. */
    protected abstract PageInfo normalize(PageInfo page);

    public abstract boolean isSinglePage();

    List<PageInfo> getShownPages() {
        PageInfo page = currentPage;
        return page != null ? getPages(page) : new ArrayList<PageInfo>();
    }

    boolean isRightToLeft() {
        return rightToLeft;
    }

    /** Whether the page is read from the PDF (with a reading tracker) rather than its pictures. */
    public void setPdf(boolean pdf) {
        this.pdf = pdf;
    }

    public void setController(ReadingTracker controller) {
        this.controller = controller;
    }

    /** Forgets the page, the zoom and the pictures, before the view is set up again. */
    public void reset() {
        stopRendering();
        bitmaps.evictAll();
        missing.clear();
        currentPage = null;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        displayBox.refresh();
        invalidate();
    }

    /** The colour of the pages' paper, where no picture covers it. */
    @Override
    public void setBackgroundColor(int color) {
        pageBackground = color == 0 ? Color.WHITE : 0xFF000000 | color;
        invalidate();
    }

    public void setRightToLeftOrientation(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    public void setReadingMapListener(ReadingMapListener listener) {
        readingMapListener = listener;
    }

    public void setListener(OnRenderEventListener listener) {
        this.listener = listener;
    }

    public OnRenderEventListener getListener() {
        return listener;
    }

    /** Keeps the pages clear of the bars above and below them. */
    public void setPaddingTop(int top, int bottom) {
        paddingTop = top;
        paddingBottom = bottom;
        displayBox.refresh();
        invalidate();
    }

    /**
     * Shows a page (in a spread, its spread) unzoomed. The listener is told when the page shown
     * changes.
     */
    public void setCurrentPage(PageInfo page) {
        if (page == null) {
            return;
        }
        PageInfo shown = normalize(page);
        boolean changed = currentPage != shown;
        currentPage = shown;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        displayBox.refresh();
        loadShownPages();
        invalidate();
        if (changed && listener != null) {
            listener.onPageChanged(shown);
        }
    }

    /** With smart zoom on, zooms in to the article's first box on the pages shown. */
    public void scrollToArticle(Article article) {
        if (article == null || !PressReaderApp.App.getUserSettings().isSmartZoomEnabled()) {
            return;
        }
        for (ArticleBlock block : displayBox.getBlocks()) {
            if (block.article == article && !block.rects.isEmpty()) {
                zoomTo(block.rects.get(0));
                return;
            }
        }
    }

    /** Stops loading page pictures; what is loaded stays. */
    public void stopRendering() {
        synchronized (loading) {
            for (Future<?> task : loading.values()) {
                task.cancel(true);
            }
            loading.clear();
        }
    }

    public boolean hasState() {
        return currentPage != null;
    }

    public RenderViewState getRenderViewState() {
        RenderViewState state = new RenderViewState();
        state.page = currentPage;
        state.singlePage = isSinglePage();
        state.zoom = zoom;
        state.panX = panX;
        state.panY = panY;
        return state;
    }

    /** Shows the state's page; its zoom too when it comes from a view of the same kind. */
    public void restoreState(RenderViewState state) {
        if (state == null) {
            return;
        }
        if (state.page != null && normalize(state.page) != currentPage) {
            setCurrentPage(state.page);
        }
        if (state.singlePage == isSinglePage()) {
            zoom = state.zoom;
            panX = state.panX;
            panY = state.panY;
            displayBox.refresh();
            invalidate();
        }
    }

    public DisplayBox getDisplayBox() {
        return displayBox;
    }

    /**
     * The part of each page on screen, by page number, as fractions (0..1) of the page's width
     * and height.
     */
    public Map<Integer, RectF> getRenderViewReadingMapData() {
        Map<Integer, RectF> areas = new HashMap<Integer, RectF>();
        RectF screen = new RectF(0, paddingTop, getWidth(), getHeight() - paddingBottom);
        for (ArticleBox box : displayBox.getPageBoxes()) {
            RectF seen = new RectF(box.rect);
            if (box.rect.width() > 0 && seen.intersect(screen)) {
                areas.put(box.page.pageNumber, new RectF((seen.left - box.rect.left) / box.rect.width(),
                        (seen.top - box.rect.top) / box.rect.height(), (seen.right - box.rect.left) / box.rect.width(),
                        (seen.bottom - box.rect.top) / box.rect.height()));
            }
        }
        return areas;
    }

    /** Marks an article (all its parts) on the pages, or takes the mark away. */
    public void setHighlightCurrentArticle(boolean highlight, Article article) {
        highlightedArticle = highlight ? article : null;
        invalidate();
    }

    /** The words to mark on the pages: those that begin with the text. Empty text marks none. */
    public void setSearchText(String text) {
        searchText = text;
    }

    float getAspectRatio(PageInfo page) {
        Bitmap bitmap = bitmaps.get(page.pageNumber);
        if (bitmap != null && bitmap.getWidth() > 0) {
            return (float) bitmap.getHeight() / bitmap.getWidth();
        }
        if (pdf && controller != null && controller.document != null && controller.document.getPageWidth(page.pageNumber) > 0) {
            return controller.document.getPageHeight(page.pageNumber) / controller.document.getPageWidth(page.pageNumber);
        }
        return page.aspectRatio > 0 ? page.aspectRatio : 1.414f;
    }

    /** Applies the zoom and move to a rectangle laid out unzoomed. */
    void transform(RectF rect) {
        rect.set(rect.left * zoom + panX, rect.top * zoom + panY, rect.right * zoom + panX, rect.bottom * zoom + panY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        displayBox.refresh();
        loadShownPages();
        relayoutMedia();
    }

    /** Starts loading the pictures of the pages shown, before they are drawn. */
    private void loadShownPages() {
        for (ArticleBox box : displayBox.getPageBoxes()) {
            if (bitmaps.get(box.page.pageNumber) == null) {
                load(box.page, (int) box.rect.width());
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        displayBox.refresh();
        boolean highlights = PressReaderApp.App.getUserSettings().showHighlights || barsShown();
        for (ArticleBox box : displayBox.getPageBoxes()) {
            drawPage(canvas, box);
            if (!TextUtils.isEmpty(searchText) && box.page.index != null) {
                paint.setColor(SEARCH_COLOR);
                for (RectF word : box.page.index.findWords(box.page.pageNumber, searchText)) {
                    canvas.drawRect(box.toView(word), paint);
                }
            }
        }
        for (ArticleBlock block : displayBox.getBlocks()) {
            boolean current = highlightedArticle != null && block.article.id != null
                    && block.article.id.equals(highlightedArticle.id);
            if (current || highlights) {
                paint.setColor(current ? CURRENT_ARTICLE_COLOR : HIGHLIGHT_COLOR);
                for (RectF rect : block.rects) {
                    canvas.drawRect(rect, paint);
                }
            }
            if (block.article.commentsCount > 0 && !block.rects.isEmpty()) {
                drawBadge(canvas, block.rects.get(0), String.valueOf(block.article.commentsCount));
            }
        }
    }

    private void drawPage(Canvas canvas, ArticleBox box) {
        Bitmap bitmap = bitmaps.get(box.page.pageNumber);
        paint.setColor(pageBackground);
        canvas.drawRect(box.rect, paint);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, box.rect, paint);
        } else {
            load(box.page, (int) box.rect.width());
            paint.setColor(Color.LTGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(12f, box.rect.width() / 10f));
            canvas.drawText(box.page.toString(), box.rect.centerX(), box.rect.centerY(), paint);
        }
    }

    private void drawBadge(Canvas canvas, RectF rect, String text) {
        float size = 12 * DisplayUtils.density;
        paint.setColor(0xFFE53935);
        canvas.drawCircle(rect.right - size, rect.top + size, size, paint);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        canvas.drawText(text, rect.right - size, rect.top + size * 1.4f, paint);
    }

    private boolean barsShown() {
        if (getContext() instanceof AppCompatActivity) {
            ActionBar bar = ((AppCompatActivity) getContext()).getSupportActionBar();
            return bar != null && bar.isShowing();
        }
        return false;
    }

    /** Loads a page's picture in the background, once; the view draws it when it is there. */
    private void load(final PageInfo page, final int width) {
        final int number = page.pageNumber;
        synchronized (loading) {
            if (loading.containsKey(number) || missing.contains(number) || page.index == null) {
                return;
            }
            final ReadingTracker tracker = pdf ? controller : null;
            loading.put(number, loader.submit(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = tracker != null && tracker.document != null
                            ? renderPdf(tracker, number, width) : page.index.loadPageBitmap(number, width);
                    MainThreadHandler.init();
                    MainThreadHandler.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (loading) {
                                loading.remove(number);
                            }
                            if (bitmap == null) {
                                missing.add(number);
                            } else {
                                bitmaps.put(number, bitmap);
                                displayBox.refresh();
                                relayoutMedia();
                                invalidate();
                            }
                        }
                    });
                }
            }));
        }
    }

    private Bitmap renderPdf(ReadingTracker tracker, int number, int width) {
        float pageWidth = tracker.document.getPageWidth(number);
        if (pageWidth <= 0 || width <= 0) {
            return null;
        }
        float scale = width / pageWidth;
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, (int) (tracker.document.getPageHeight(number) * scale)),
                Bitmap.Config.ARGB_8888);
        return tracker.document.renderPageToBitmapWithBackground(bitmap, number, scale, scale, pageBackground) ? bitmap : null;
    }

    /** Videos playing over the pages follow their place after the pages moved. */
    private void relayoutMedia() {
        for (ArticleBox box : displayBox.getPageBoxes()) {
            for (Object object : box.page.objects) {
                if (object instanceof MediaResource) {
                    ((MediaResource) object).viewBounds.set(box.toView(((MediaResource) object).bounds));
                    ((MediaResource) object).relayout();
                }
            }
        }
    }

    private void zoomBy(float factor, float x, float y) {
        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        factor = next / zoom;
        panX = x - (x - panX) * factor;
        panY = y - (y - panY) * factor;
        zoom = next;
        clampPan();
        displayBox.refresh();
        relayoutMedia();
        invalidate();
    }

    /** Zooms so that a rectangle of the view fills the width, its top at the top. */
    private void zoomTo(RectF rect) {
        if (rect.width() <= 0) {
            return;
        }
        float factor = Math.min(MAX_ZOOM / zoom, getWidth() / rect.width());
        zoomBy(factor, rect.left, rect.top);
        // the rectangle's corner, which the zoom kept in place, goes to the top left
        panX -= rect.left;
        panY -= rect.top - paddingTop;
        clampPan();
        displayBox.refresh();
        invalidate();
        notifyReadingMap();
    }

    /** Keeps the zoomed pages covering the view: no empty band opens at an edge. */
    private void clampPan() {
        float width = getWidth();
        float height = getHeight();
        panX = Math.min(0f, Math.max(width - width * zoom, panX));
        panY = Math.min(0f, Math.max(height - height * zoom, panY));
    }

    private void notifyReadingMap() {
        if (readingMapListener != null) {
            readingMapListener.onReadingMapChanged();
        }
    }

    /** Turns to the next (forward) or previous spread; false at either end. */
    boolean turnPage(boolean forward) {
        PageInfo page = currentPage;
        if (page == null || page.index == null) {
            return false;
        }
        List<PageInfo> shown = getPages(page);
        int last = 0;
        int first = Integer.MAX_VALUE;
        for (PageInfo each : shown) {
            last = Math.max(last, each.pageNumber);
            first = Math.min(first, each.pageNumber);
        }
        PageInfo next = page.index.getPage(forward ? last + 1 : first - 1);
        if (next == null) {
            return false;
        }
        setCurrentPage(next);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaling.onTouchEvent(event);
        boolean handled = gestures.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && zoom > 1f) {
            notifyReadingMap();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = KeyCodeMapper.mapKeyCode(event);
        if (key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_LEFT) {
            return turnPage((key == KeyEvent.KEYCODE_DPAD_RIGHT) != rightToLeft);
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The link, reference or media object at a point of the view, or null. */
    private Object findObject(float x, float y) {
        ArticleBox box = displayBox.findPage(x, y);
        if (box == null) {
            return null;
        }
        for (Object object : box.page.objects) {
            RectF bounds = object instanceof Link ? ((Link) object).bounds
                    : object instanceof PageLink ? ((PageLink) object).bounds
                    : object instanceof ArticleLink ? ((ArticleLink) object).bounds
                    : object instanceof MediaResource ? ((MediaResource) object).bounds : null;
            if (bounds != null && box.toView(bounds).contains(x, y)) {
                if (object instanceof MediaResource) {
                    ((MediaResource) object).viewBounds.set(box.toView(bounds));
                }
                return object;
            }
        }
        return null;
    }

    private final class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener == null) {
                return false;
            }
            Object object = findObject(e.getX(), e.getY());
            ArticleBlock block = displayBox.findArticle(e.getX(), e.getY());
            if (object != null) {
                listener.onObjectClick(object);
            } else if (block != null) {
                listener.onArticleTap(block.article, new PointF(e.getX(), e.getY()), block.article.getParts(true).size());
            } else {
                listener.onSingleTap();
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ArticleBlock block = displayBox.findArticle(e.getX(), e.getY());
            if (block != null && listener != null) {
                listener.onArticleSelected(block.article);
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (zoom > 1f) {
                zoom = 1f;
                panX = 0f;
                panY = 0f;
                displayBox.refresh();
                relayoutMedia();
                invalidate();
                notifyReadingMap();
                return true;
            }
            ArticleBlock block = PressReaderApp.App.getUserSettings().isSmartZoomEnabled()
                    ? displayBox.findArticle(e.getX(), e.getY()) : null;
            if (block != null && !block.rects.isEmpty()) {
                zoomTo(block.rects.get(0));
            } else {
                zoomBy(2f, e.getX(), e.getY());
                notifyReadingMap();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (zoom <= 1f || scaling.isInProgress()) {
                return false;
            }
            panX -= distanceX;
            panY -= distanceY;
            clampPan();
            displayBox.refresh();
            relayoutMedia();
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (listener == null || scaling.isInProgress()) {
                return false;
            }
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (zoom > 1f) {
                    return false;
                }
                // a swipe to the left shows what comes next, to the right in a right-to-left issue
                turnPage((velocityX < 0) != rightToLeft);
                listener.onSwipe(true, false);
            } else {
                listener.onSwipe(false, velocityY < 0);
            }
            return true;
        }
    }
}
