/*
 * Binds one catalog issue to an item view. It chooses the title, the date format and the date
 * text, and in List mode with a filter it also builds supplement-count, section and supplement
 * labels. Drawing is delegated to the cache, while the frame and the smart indicators depend on
 * flags of the bound issue.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;

import java.text.SimpleDateFormat;

public class LocalStoreNewspaperView extends NewspaperItemView {
    public LocalStoreNewspaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Rect getDataRect() {
        // Outside List mode, a shown label widens the data area to the right by `labelWidth`.
        Rect dataRect = super.getDataRect();
        if (showLabel && !viewMode.equals(NewspapersBaseAdapter.ViewMode.List))
            dataRect.right += labelWidth;
        return dataRect;
    }

    @Override
    public final void drawOn(DrawableCache cache, DrawableCache.Paintable itemState) {
        // The item state must be an `IssueItemState`, or the cast throws.
        cache.drawItem(this, (DrawableCache.IssueItemState) itemState);
    }

    public final void bindIssue(int width, int height, DrawableCache parent, CatalogIssue recentIssue, DrawableCache.IssueItemState item, boolean landScape, NewspapersBaseAdapter.ViewMode viewMode, NewspaperFilter filter) {
        CatalogIssue issue = item.issue;
        issueId = issue.id;

        setSmartEnabled(true);
        setSmartVisible(issue.smartAvailable);
        String title = issue.title;
        // When the recent issue has the same id but a different date from this item's, the title
        // is blanked. Otherwise the alternate title replaces it when one exists. Without a recent
        // issue, the plain title is kept.
        if (recentIssue != null) {
            if (recentIssue.id.equals(issue.id) && item.date != null && !item.date.equals(recentIssue.issueDate)) {
                title = "";
            } else if (issue.hasAlternateTitle()) {
                title = issue.alternateTitle;
            }
        }
        SimpleDateFormat dateFormat;
        // Newsstand-type issues use the small-grid format in GridSmall and the default format
        // elsewhere; all other types use the fallback format.
        if (CatalogIssue.isNewsstandType(issue.issueType)) {
            if (viewMode.equals(NewspapersBaseAdapter.ViewMode.GridSmall))
                dateFormat = smallGridDateFormat;
            else
                dateFormat = defaultDateFormat;
        } else
            dateFormat = fallbackDateFormat;

        setDateFormatCurrent(dateFormat);

        String date;
        if (item.date != null && !issue.dateHidden) {
            date = dateFormat.format(item.date);
        } else {
            // A single space, not an empty string, stands in when there is no date or the date is
            // hidden.
            date = " ";
        }
        ItemLabels labels = null;
        // Labels are built only in List mode with a filter; otherwise null is passed to `bind()`.
        if (filter != null && viewMode.equals(NewspapersBaseAdapter.ViewMode.List)) {
            labels = new ItemLabels();
            if (issue.supplementCount > 0) {
                // A count of exactly 1 uses the `_one` string; any higher count uses `_huge`. For
                // example, 3 yields `suppliment_count_huge` formatted with 3.
                if (issue.supplementCount == 1)
                    labels.countText = PressReaderApp.App.getString(R.string.suppliment_count_one, issue.supplementCount);
                else
                    labels.countText = PressReaderApp.App.getString(R.string.suppliment_count_huge, issue.supplementCount);
            }
            // The section name is shown only when the filter has no section or a different one, so
            // a name the filter already selects is not repeated. Supplements follow the same rule.
            if (issue.section != null && (filter.section == null || !filter.section.id.equals(issue.section.id))) {
                labels.sectionName = issue.section.name;
            }
            if (issue.supplement != null && (filter.supplement == null || !filter.supplement.id.equals(issue.supplement.id))) {
                labels.supplementName = issue.supplement.label;
            }
            // When a count label is present, the date is dropped.
            if (!TextUtils.isEmpty(labels.countText))
                date = "";
        }
        bind(width, height, parent, item, landScape, viewMode, title, date, issue.supplementCount, labels);
    }

    @Override
    public boolean isSmartEnabled() {
        // Requires the base check, the issue's `smartEnabled` flag and an active subscription.
        return super.isSmartEnabled() && ((DrawableCache.IssueItemState) itemState).issue.smartEnabled && PressReaderApp.App.getSubscriptionStatus().isSubscribed();
    }

    @Override
    public boolean isSmartVisible() {
        return super.isSmartVisible() && ((DrawableCache.IssueItemState) itemState).issue.smartVisible;
    }

    @Override
    public void drawFrame(Canvas canvas, Rect rect) {
        // Issues flagged `hideFrame` get no frame; otherwise the rect is filled with
        // `shadowPaint`.
        if (!((DrawableCache.IssueItemState) itemState).issue.hideFrame) {
            canvas.drawRect(rect, shadowPaint);
        }
    }
}
