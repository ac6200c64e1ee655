/*
 * Builds the hub's row of filter buttons. The constructor fills the entries at once through
 * loadNow(), which calls loadItems() here. Every entry is a filter derived from the adapter's
 * filter and set to the data source's services, so each button opens a list limited to those
 * services. getView styles every entry the same way, as a button, and draws no headers.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.Category;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hub's filter buttons, in a row: newspapers, magazines, then each category of the store's
 * publications. A button opens the list of those publications.
 */
public class PublicationAdapter extends SectionAdapter {
    protected final DrawableCache drawableCache;
    protected final LocalStoreSource dataSource;
    protected final NewspaperFilter filter;
    protected final LayoutMetrics layoutMetrics;

    public PublicationAdapter(Context context, DrawableCache drawableCache, LocalStoreSource dataSource, NewspaperFilter filter,
                              LayoutMetrics layoutMetrics) {
        super(context);
        this.drawableCache = drawableCache;
        this.dataSource = dataSource;
        this.filter = filter;
        this.layoutMetrics = layoutMetrics;
        // Runs loadItems() on the calling thread. autoLoad still has its initial true value at
        // this point, so the entries are built here rather than left empty.
        loadNow();
    }

    @Override
    protected List<SectionItem> loadItems() {
        List<SectionItem> items = new ArrayList<>();
        // Every button gets its own clone, so setting publicationType, category or title on one
        // filter does not carry over to the other buttons.
        NewspaperFilter base = (NewspaperFilter) filter.clone();
        base.services = dataSource.getServices();
        // With no services there are no buttons at all, not even the newspapers and magazines
        // buttons.
        if (base.services.isEmpty()) {
            return items;
        }
        NewspaperFilter newspapers = (NewspaperFilter) base.clone();
        newspapers.publicationType = CatalogIssue.PublicationType.Newspaper;
        newspapers.title = context.getString(R.string.newspapers);
        // These entries have no category and no service, but their filter is not null, so
        // SectionAdapter treats them as tappable entries, not headers.
        items.add(new SectionItem(newspapers.title, newspapers, null, null));
        NewspaperFilter magazines = (NewspaperFilter) base.clone();
        magazines.publicationType = CatalogIssue.PublicationType.Magazine;
        magazines.title = context.getString(R.string.magazines);
        items.add(new SectionItem(magazines.title, magazines, null, null));
        // The buttons come in a fixed order: newspapers at position 0, magazines at 1, then one
        // button per category. For example, three categories give five buttons.
        for (Category category : PressReaderApp.App.getCatalog().getCategories(base, false)) {
            NewspaperFilter byCategory = (NewspaperFilter) base.clone();
            byCategory.category = category;
            byCategory.title = category.title;
            items.add(new SectionItem(category.title, byCategory, category, null));
        }
        return items;
    }

    /** A button: the entry's title on the store's colour. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SectionItem item = getItem(position);
        // A recycled TextView is reused and gets every property set again below, so nothing is
        // left over from its previous entry.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setBackgroundResource(R.drawable.filter_button);
        int padding = DisplayUtils.dpToPx(14);
        // The right padding is 8dp wider than the left: 14dp on the left and 22dp on the right.
        view.setPadding(padding, 0, padding + DisplayUtils.dpToPx(8), 0);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        view.setTextColor(Color.WHITE);
        view.setText(item.title);
        // Each button is a fixed 40dp high and as wide as its text needs.
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(40)));
        return view;
    }
}
