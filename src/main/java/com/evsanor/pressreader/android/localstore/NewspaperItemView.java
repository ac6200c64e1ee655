package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.mylibrary.LibraryItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One cover in a list of covers: the issue's cover with its shadow and frame, its title and date
 * under it (beside it in list mode, with the labels), and the badges: free, in the library
 * ("in cloud"), smart edition. bind() gives it its issue and size; the cover comes from a
 * DrawableCache.
 */
public class NewspaperItemView extends View implements IssueInfo {
    /** Extra lines a cover shows in list mode. */
    public static class ItemLabels {
        /** How many supplements ("3 supplements"); replaces the date when set. */
        public String countText;
        public String sectionName;
        public String supplementName;
    }

    /**
     * Made once per view, in the device's locale at the time the view is built.
     */
    public final SimpleDateFormat smallGridDateFormat = new SimpleDateFormat("d MMM", Locale.getDefault());
    public final SimpleDateFormat defaultDateFormat = new SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault());
    public final SimpleDateFormat fallbackDateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    /** Whether a label (supplement count) is shown beside the date. */
    public boolean showLabel;
    public NewspapersBaseAdapter.ViewMode viewMode = NewspapersBaseAdapter.ViewMode.Grid;
    /** The width a shown label adds to the text area. */
    public int labelWidth;
    /** The id of the entry shown. */
    public String issueId;
    /** What the cover is painted from. */
    public DrawableCache.Paintable itemState;
    /** The paint of the cover's frame. */
    public final Paint shadowPaint = new Paint();

    private final Drawable shadow;
    private final Rect shadowInsets;
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint datePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coverPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private SimpleDateFormat dateFormat = defaultDateFormat;
    private int itemWidth;
    private int itemHeight;
    private String title;
    private String date;
    private ItemLabels labels;
    private String countLabel = "";
    private boolean smartEnabled;
    private boolean smartVisible;
    private boolean inCloud;
    private boolean showFreeIcon = true;
    private LibraryItem libraryItem;
    private View downloadProgress;

    public NewspaperItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadow = getResources().getDrawable(R.drawable.issue_shadow);
        // The shadow's padding is the room kept around the cover inside the view, so the shadow
        // drawn outside the cover stays within the view.
        shadowInsets = shadowRectOf(shadow);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(Color.rgb(0xbd, 0xbd, 0xbd));
        // One pixel, not dp, whatever the density.
        shadowPaint.setStrokeWidth(1);
        titlePaint.setColor(Color.rgb(0x21, 0x21, 0x21));
        titlePaint.setTextSize(13 * DisplayUtils.density);
        datePaint.setColor(Color.rgb(0x75, 0x75, 0x75));
        datePaint.setTextSize(12 * DisplayUtils.density);
    }

    /** The room a cover's shadow drawable takes around the cover: its padding. */
    public static Rect shadowRectOf(Drawable drawable) {
        Rect rect = new Rect();
        if (drawable != null) {
            drawable.getPadding(rect);
        }
        return rect;
    }

    /**
     * Shows an issue: the view takes width by height, gets its cover from the cache, and shows
     * the title, the date (already formatted) and, in list mode, the labels.
     */
    public void bind(int width, int height, DrawableCache cache, DrawableCache.IssueItemState state, boolean landscape,
                     NewspapersBaseAdapter.ViewMode viewMode, String title, String date, int count, ItemLabels labels) {
        this.itemWidth = width;
        this.itemHeight = height;
        this.viewMode = viewMode;
        this.title = title;
        this.date = date;
        this.labels = labels;
        this.itemState = state;
        this.showLabel = count > 0;
        // A count of 3 gives "+3". The label is built even for 0 but is shown only when the count
        // is above 0.
        this.countLabel = "+" + count;
        // Room for the label is its text width plus 8dp.
        this.labelWidth = showLabel ? (int) datePaint.measureText(countLabel) + DisplayUtils.dpToPx(8) : 0;
        // Set only while unknown, so the cache loads the cover at the cover's width. It is taken
        // from the size passed in, not from the measured size. With 300 x 400 and a 4 px shadow
        // each side in grid mode, the cover is 292 wide.
        if (state.width <= 0) {
            state.width = getCoverRect(width, height).width();
        }
        drawOn(cache, state);
        // The size may have changed, so layout is asked for as well as a new drawing.
        requestLayout();
        invalidate();
    }

    /** Makes the cover ready to paint. */
    public void drawOn(DrawableCache cache, DrawableCache.Paintable itemState) {
    }

    /** Takes the library's progress view of the item layout it sits in, shown while downloading. */
    public void bindView(View item, boolean showProgress) {
        downloadProgress = item.findViewById(R.id.downloadProgress);
        if (downloadProgress != null) {
            // GONE rather than INVISIBLE, so a hidden progress view takes no room.
            downloadProgress.setVisibility(showProgress ? VISIBLE : GONE);
        }
    }

    /** The progress view of the item layout, after bindView; null before. */
    public View getDownloadProgress() {
        return downloadProgress;
    }

    public void setDateFormatCurrent(SimpleDateFormat format) {
        dateFormat = format;
    }

    public SimpleDateFormat getDateFormatCurrent() {
        return dateFormat;
    }

    public void setSmartEnabled(boolean enabled) {
        smartEnabled = enabled;
    }

    public boolean isSmartEnabled() {
        return smartEnabled;
    }

    public void setSmartVisible(boolean visible) {
        smartVisible = visible;
    }

    public boolean isSmartVisible() {
        return smartVisible;
    }

    /** Whether the issue is in the user's library, shown by a mark on the cover. */
    public void setInCloud(boolean inCloud) {
        this.inCloud = inCloud;
        invalidate();
    }

    /** Whether a free issue gets the "free" badge. */
    public void setShowFreeIcon(boolean show) {
        showFreeIcon = show;
        invalidate();
    }

    public void setMyLibraryGroupItem(LibraryItem item) {
        libraryItem = item;
    }

    @Override
    public LibraryItem getMyLibraryGroupItem() {
        return libraryItem;
    }

    /** The library changed the issue: the view draws it again. */
    @Override
    public void onDataChanged() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before bind() the size is 0, so the suggested minimum is used. resolveSize() keeps the
        // result within the parent's spec.
        int width = itemWidth > 0 ? itemWidth : getSuggestedMinimumWidth();
        int height = itemHeight > 0 ? itemHeight : getSuggestedMinimumHeight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private boolean isListMode() {
        return NewspapersBaseAdapter.ViewMode.List.equals(viewMode);
    }

    private int textHeight() {
        // In list mode the text sits beside the cover, so no room is kept under it.
        return isListMode() ? 0 : DisplayUtils.dpToPx(36);
    }

    /** Where the cover goes in a view of this size: above the text, or at the left in list mode. */
    private Rect getCoverRect(int width, int height) {
        Rect rect = new Rect(shadowInsets.left, shadowInsets.top, width - shadowInsets.right, height - shadowInsets.bottom - textHeight());
        if (isListMode()) {
            // In list mode the cover is 3:4 from its height: a height of 400 gives a width of 300.
            rect.right = rect.left + rect.height() * 3 / 4;
        }
        return rect;
    }

    /** Where the title, date and labels go: under the cover, or right of it in list mode. */
    protected Rect getDataRect() {
        Rect cover = getCoverRect(getWidth(), getHeight());
        if (isListMode()) {
            // The text starts 12dp past the right edge of the cover's shadow and runs to the
            // view's edge.
            return new Rect(cover.right + shadowInsets.right + DisplayUtils.dpToPx(12), cover.top, getWidth(), cover.bottom);
        }
        return new Rect(cover.left, cover.bottom + shadowInsets.bottom, cover.right, getHeight());
    }

    /** Draws the frame around the cover. */
    public void drawFrame(Canvas canvas, Rect rect) {
        canvas.drawRect(rect, shadowPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before bind() gives a state.
        if (itemState == null) {
            return;
        }
        Rect cover = getCoverRect(getWidth(), getHeight());
        // The shadow is drawn over the cover's rect grown by its padding, the same insets
        // getCoverRect() took away.
        shadow.setBounds(cover.left - shadowInsets.left, cover.top - shadowInsets.top,
                cover.right + shadowInsets.right, cover.bottom + shadowInsets.bottom);
        shadow.draw(canvas);
        // The clip keeps the cover's painting inside its rect. restore() lifts it before the
        // frame, badges and text.
        canvas.save();
        canvas.clipRect(cover);
        itemState.paint(canvas, cover, coverPaint);
        canvas.restore();
        drawFrame(canvas, cover);
        drawBadges(canvas, cover);

        Rect data = getDataRect();
        // The title's size sets the spacing of every line; y is a baseline. At density 2 the lines
        // are 26 * 1.3 = 33.8 px apart.
        float lineHeight = titlePaint.getTextSize() * 1.3f;
        float y = data.top + lineHeight;
        drawLine(canvas, title, titlePaint, data, y);
        y += lineHeight;
        drawLine(canvas, date, datePaint, data, y);
        if (showLabel && !isListMode()) {
            // The label ends 4dp before the text area's right edge, since labelWidth includes 8dp.
            // It goes on the date's line, and only outside list mode.
            canvas.drawText(countLabel, Math.min(data.right, getWidth()) - labelWidth + DisplayUtils.dpToPx(4), y, datePaint);
        }
        if (labels != null) {
            // Null or empty lines are skipped and take no line.
            for (String line : new String[] {labels.countText, labels.sectionName, labels.supplementName}) {
                if (!TextUtils.isEmpty(line)) {
                    y += lineHeight;
                    drawLine(canvas, line, datePaint, data, y);
                }
            }
        }
    }

    private static void drawLine(Canvas canvas, String text, TextPaint paint, Rect area, float y) {
        // A line whose baseline falls more than one text size below the area is not drawn.
        if (TextUtils.isEmpty(text) || y > area.bottom + paint.getTextSize()) {
            return;
        }
        CharSequence line = TextUtils.ellipsize(text, paint, area.width(), TextUtils.TruncateAt.END);
        canvas.drawText(line, 0, line.length(), area.left, y, paint);
    }

    private void drawBadges(Canvas canvas, Rect cover) {
        int size = DisplayUtils.dpToPx(14);
        // Only an IssueItemState carries an issue, so only such a state can show the free badge.
        DrawableCache.IssueItemState state = itemState instanceof DrawableCache.IssueItemState ? (DrawableCache.IssueItemState) itemState : null;
        if (showFreeIcon && state != null && state.issue.free) {
            badgePaint.setColor(Color.rgb(0x2e, 0x7d, 0x32));
            // The free badge is 28dp x 14dp at the cover's top right; the smart badge is 14dp
            // square at its top left.
            canvas.drawRect(cover.right - 2 * size, cover.top, cover.right, cover.top + size, badgePaint);
        }
        if (inCloud) {
            badgePaint.setColor(Color.rgb(0x1e, 0x5f, 0xb4));
            // The library mark is a circle of 7dp radius, centred 14dp in from the cover's bottom
            // left corner.
            canvas.drawCircle(cover.left + size, cover.bottom - size, size / 2f, badgePaint);
        }
        if (isSmartEnabled() && isSmartVisible()) {
            badgePaint.setColor(Color.rgb(0xe6, 0x5c, 0x00));
            canvas.drawRect(cover.left, cover.top, cover.left + size, cover.top + size, badgePaint);
        }
    }
}
