package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.model.IssueIndex;
import com.evsanor.pressreader.android.core.model.PageInfo;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import ep.odyssey.ReadingTracker;

/**
 * The strip under the pages: the issue's sections in a row, a button for the text view, and
 * above them a panel of page thumbnails that a swipe up opens. Picking a section or a page makes
 * it the issue's current page and tells the listener. It stays hidden until its pages are built
 * (BuildPagesTask), and then comes and goes with the bars.
 */
public class PageSliderView extends LinearLayout {

    /** Told what the user does with the slider. */
    public interface PageSliderListener {
        /** A page was picked: it is the issue's current page now. */
        void onSliderReady();

        /** The panel closed; the pages may take the focus back. */
        void onSliderFocus();

        /** The text view button was pressed (true). */
        void onSliderModeChanged(boolean enabled);

        /** The slider closed for the text view. */
        void onSliderClosed();
    }

    /** The issue whose pages the slider shows. */
    public IssueIndex document;
    /** The PDF session, for thumbnails drawn from the PDF when the archive has none. */
    public ReadingTracker readingTracker;
    /** The thumbnails archive of the issue, or null. */
    public ZipFile pagesArchive;
    public PageSliderListener listener;

    private final HorizontalScrollView pagesPanel;
    private final LinearLayout pagesRow;
    private final LinearLayout sectionsRow;
    private final TextView modeButton;
    private final List<View> pageViews = new ArrayList<View>();
    private final List<TextView> sectionViews = new ArrayList<TextView>();
    private BuildPagesTask buildTask;
    /**
     * False until showPages has run. Until then setSliderVisible and updateCurrentPage do nothing.
     */
    private boolean ready;

    public PageSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Alpha EE: nearly opaque.
        setBackgroundColor(0xEE202020);
        // Clickable, so touches on the slider's empty parts do not fall through to the pages
        // below.
        setClickable(true);

        pagesPanel = new HorizontalScrollView(context);
        pagesRow = new LinearLayout(context);
        pagesPanel.addView(pagesRow);
        pagesPanel.setVisibility(GONE);
        // The thumbnails panel, 140 dp high, stays closed until opened without the bars.
        addView(pagesPanel, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(140)));

        LinearLayout strip = new LinearLayout(context);
        HorizontalScrollView sections = new HorizontalScrollView(context);
        sectionsRow = new LinearLayout(context);
        sections.addView(sectionsRow);
        // Zero width with weight 1: the sections take whatever width the button leaves.
        strip.addView(sections, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        modeButton = button(context, context.getString(R.string.btn_text_smart));
        modeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The mode change is reported before the slider closes, and the close after
                    // it.
                    listener.onSliderModeChanged(true);
                }
                setSliderVisible(false, true);
                if (listener != null) {
                    listener.onSliderClosed();
                }
            }
        });
        modeButton.setVisibility(GONE);
        strip.addView(modeButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.slider_sections_height)));
    }

    private static TextView button(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dpToPx(12);
        view.setPadding(padding, 0, padding, 0);
        return view;
    }

    /** Shows the text view button, where the issue can be read as text. */
    public void setChangeViewModeOn(boolean on) {
        modeButton.setVisibility(on ? VISIBLE : GONE);
    }

    /** Drops the pages shown, before they are built again. */
    public void resetPages() {
        // The slider stays hidden until the pages are built again.
        ready = false;
        pageViews.clear();
        sectionViews.clear();
        pagesRow.removeAllViews();
        sectionsRow.removeAllViews();
        setVisibility(GONE);
    }

    /**
     * Shows or hides the slider. With the bars (controls), the whole slider comes and goes and
     * the panel closes on hiding; without, only the thumbnails panel opens or closes.
     */
    public void setSliderVisible(boolean visible, boolean controls) {
        if (!ready) {
            return;
        }
        if (visible) {
            setVisibility(VISIBLE);
            // Without the bars, this opens the panel and marks the current page.
            if (!controls) {
                pagesPanel.setVisibility(VISIBLE);
                updateCurrentPage();
            }
        } else {
            // Read before hiding, so the focus is handed back only when an open panel actually
            // closed.
            boolean wasOpen = isOpen();
            pagesPanel.setVisibility(GONE);
            if (controls) {
                setVisibility(GONE);
            }
            if (wasOpen && listener != null) {
                listener.onSliderFocus();
            }
        }
    }

    /** Whether the thumbnails panel is open. */
    public boolean isOpen() {
        return getVisibility() == VISIBLE && pagesPanel.getVisibility() == VISIBLE;
    }

    /** A touch outside the slider closes its open panel. */
    public void hideOnOutsideTouch(MotionEvent event) {
        // Only a finger going down while the panel is open counts. Raw screen coordinates are
        // compared with the slider's visible rectangle on screen.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOpen()) {
            Rect bounds = new Rect();
            getGlobalVisibleRect(bounds);
            if (!bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
                setSliderVisible(false, false);
            }
        }
    }

    /** Marks the issue's current page and its section, and scrolls them into view. */
    public void updateCurrentPage() {
        if (document == null || !ready) {
            return;
        }
        int current = document.issue.getCurrentPage();
        for (int i = 0; i < pageViews.size(); i++) {
            View view = pageViews.get(i);
            // Assumes the i-th thumbnail is page i + 1.
            boolean selected = i + 1 == current;
            view.setBackgroundColor(selected ? 0xFF2196F3 : Color.TRANSPARENT);
            if (selected) {
                // Brings the thumbnail's left edge to mid panel. Example: left 900 in a 600-wide
                // panel scrolls to 600; never below 0.
                pagesPanel.smoothScrollTo(Math.max(0, view.getLeft() - pagesPanel.getWidth() / 2), 0);
            }
        }
        List<PageInfo.Section> sections = document.getSections();
        // Sections and their views are paired by index, up to the shorter list.
        for (int i = 0; i < sectionViews.size() && i < sections.size(); i++) {
            PageInfo.Section section = sections.get(i);
            // Both ends are inclusive.
            boolean selected = section.firstPage.pageNumber <= current && current <= section.lastPage.pageNumber;
            sectionViews.get(i).setTextColor(selected ? 0xFF64B5F6 : Color.WHITE);
        }
    }

    /** Lets the archive go and stops building pages. */
    public void release() {
        if (buildTask != null) {
            // Cancelled so that thumbnails built for this slider are not shown.
            buildTask.cancel();
            buildTask = null;
        }
        if (pagesArchive != null) {
            try {
                // A failure to close is ignored, and the archive is let go anyway.
                pagesArchive.close();
            } catch (IOException e) {
                // nothing to do
            }
            pagesArchive = null;
        }
        // After release, no listener is told of anything.
        listener = null;
    }

    private void goToPage(int pageNumber) {
        if (document == null) {
            return;
        }
        // Set on the issue first, so both updateCurrentPage and the listener see the new page.
        document.issue.setCurrentPage(pageNumber);
        setSliderVisible(false, false);
        updateCurrentPage();
        if (listener != null) {
            listener.onSliderReady();
        }
    }

    /** Puts the built thumbnails and the sections in place, on the main thread. */
    void showPages(List<Bitmap> thumbnails) {
        if (document == null) {
            return;
        }
        Context context = getContext();
        int size = DisplayUtils.dpToPx(120);
        List<PageInfo> pages = document.getPages(false);
        for (int i = 0; i < pages.size(); i++) {
            final PageInfo page = pages.get(i);
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            int padding = DisplayUtils.dpToPx(4);
            item.setPadding(padding, padding, padding, padding);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A list shorter than the pages leaves the rest as white boxes.
            Bitmap thumbnail = i < thumbnails.size() ? thumbnails.get(i) : null;
            if (thumbnail != null) {
                image.setImageBitmap(thumbnail);
            } else {
                image.setBackgroundColor(Color.WHITE);
            }
            // Example: 120 dp / 1.414 gives about 85 dp, the width the thumbnails are built at.
            // Height 0 with weight 1 fills what the label leaves.
            item.addView(image, new LayoutParams((int) (size / 1.414f), 0, 1f));
            TextView label = button(context, page.toString());
            item.addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPage(page.pageNumber);
                }
            });
            pagesRow.addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            pageViews.add(item);
        }
        for (final PageInfo.Section section : document.getSections()) {
            TextView view = button(context, section.title);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToPage(section.firstPage.pageNumber);
                }
            });
            sectionsRow.addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            sectionViews.add(view);
        }
        // Set only after every view is in place, since the calls below need them.
        ready = true;
        ActionBar bar = context instanceof AppCompatActivity ? ((AppCompatActivity) context).getSupportActionBar() : null;
        // Shown only while the bars show, or when there is no action bar.
        setVisibility(bar == null || bar.isShowing() ? VISIBLE : GONE);
        updateCurrentPage();
    }

    /**
     * Builds the thumbnails of the slider's issue in the background: from the thumbnails archive,
     * else from the PDF, else from the page pictures. The slider shows them when all are built.
     */
    public static final class BuildPagesTask extends Tasks.NamedTask {
        private final PageSliderView slider;

        public BuildPagesTask(PageSliderView slider, String name) {
            super(name);
            this.slider = slider;
            // Registers itself so release() can cancel it. A newer task takes the place of an
            // older one without cancelling it.
            slider.buildTask = this;
        }

        @Override
        public void run() {
            // Read once, so a change of issue during the build can be detected before showing.
            final IssueIndex document = slider.document;
            if (document == null) {
                return;
            }
            int width = DisplayUtils.dpToPx(85);
            final List<Bitmap> thumbnails = new ArrayList<Bitmap>();
            for (PageInfo page : document.getPages(false)) {
                // Cancellation is checked between pages; a page being built still finishes.
                if (cancelled.get()) {
                    return;
                }
                thumbnails.add(thumbnail(document, page.pageNumber, width));
            }
            MainThreadHandler.init();
            MainThreadHandler.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped if cancelled, or if the slider now shows another issue.
                    if (!cancelled.get() && slider.document == document) {
                        slider.showPages(thumbnails);
                    }
                }
            });
        }

        private Bitmap thumbnail(IssueIndex document, int pageNumber, int width) {
            try {
                if (slider.pagesArchive != null) {
                    // A null result or a read error falls through to the PDF.
                    Bitmap bitmap = IssueIndex.loadFromArchive(slider.pagesArchive, pageNumber, width);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            ReadingTracker tracker = slider.readingTracker;
            if (tracker != null && tracker.document != null && tracker.document.getPageWidth(pageNumber) > 0) {
                // Example: a page 400 wide at 85 px gives scale 0.2125.
                float scale = width / tracker.document.getPageWidth(pageNumber);
                Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, (int) (tracker.document.getPageHeight(pageNumber) * scale)),
                        Bitmap.Config.ARGB_8888);
                if (tracker.document.renderPageToBitmapWithBackground(bitmap, pageNumber, scale, scale, Color.WHITE)) {
                    return bitmap;
                }
            }
            // The last resort; a null result shows as a white box.
            return document.loadPageBitmap(pageNumber, width);
        }
    }
}
