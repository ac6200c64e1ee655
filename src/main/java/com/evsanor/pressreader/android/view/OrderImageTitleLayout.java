package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.mylibrary.LibraryIssue;
import com.evsanor.pressreader.android.mylibrary.LibraryItem;

/**
 * The bar over the order screen's cover: the publication's category and publisher, a cloud when
 * the account has the issue without it being on this device, and the download progress of the
 * issue's library copy. Tapping the progress (getDownloadProgress) adds the issue to the library.
 */
public class OrderImageTitleLayout extends LinearLayout {
    private final TextView details;
    private final ImageView cloud;
    private final ProgressBar progress;
    private LibraryItem item;

    public OrderImageTitleLayout(Context context) {
        this(context, null);
    }

    public OrderImageTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Black at alpha 0xb0 (176 of 255), so the cover shows faintly behind the text.
        setBackgroundColor(Color.argb(0xb0, 0, 0, 0));
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        details = new TextView(context);
        details.setTextColor(Color.WHITE);
        details.setSingleLine(true);
        details.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1: the details take what the cloud and progress leave, and long text
        // ends in an ellipsis.
        addView(details, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        cloud = new ImageView(context);
        cloud.setImageResource(R.drawable.i_cloud);
        addView(cloud, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Values from issue.progress are drawn against a maximum of 100.
        progress.setMax(100);
        // The progress bar is 64 dp wide.
        addView(progress, new LayoutParams((int) (64 * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT));
    }

    /** The library copy shown, or null. */
    public LibraryItem getMyLibraryGroupItem() {
        return item;
    }

    public void setMyLibraryGroupItem(LibraryItem item) {
        this.item = item;
    }

    /** The view whose tap adds the issue to the library. */
    public View getDownloadProgress() {
        return progress;
    }

    /**
     * Shows the issue's details: its library copy (item, whose issue may be null), the category
     * and publisher text, and whether the account has it in the cloud. A null item hides the bar.
     */
    public void setData(LibraryItem item, String text, boolean inCloud) {
        this.item = item;
        details.setText(text);
        cloud.setVisibility(inCloud ? VISIBLE : GONE);
        // INVISIBLE rather than GONE keeps the bar's space, so the cover does not move.
        setVisibility(item != null ? VISIBLE : INVISIBLE);
        refresh();
    }

    /** Shows the library copy's download state again. */
    public void refresh() {
        LibraryIssue issue = item != null ? item.issue : null;
        if (issue != null && issue.isDownloading(true)) {
            // Until progress is above 0, the bar spins without a value.
            progress.setIndeterminate(issue.progress.get() <= 0);
            progress.setProgress(issue.progress.get());
            progress.setVisibility(VISIBLE);
        } else {
            // Not downloading: the bar stays, at 0, when there is no issue or it is not downloaded
            // yet, as the place to tap; it hides only once downloaded.
            progress.setVisibility(issue == null || !issue.isDownloaded() ? VISIBLE : GONE);
            progress.setIndeterminate(false);
            progress.setProgress(0);
        }
    }
}
