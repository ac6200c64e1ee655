package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;

/**
 * The bundles to pick from (bundle_list), with a loading indicator (bundle_categories_loading)
 * and the text shown when there are none (bundle_list_empty_text); BundleListPopulator fills it.
 */
public class BundleListView extends LinearLayout {

    public interface OnBundleSelectedListener {
        void onBundleSelected(CatalogBundle bundle);
    }

    OnBundleSelectedListener onBundleSelectedListener;

    public BundleListView(Context context) {
        super(context);
        init(context);
    }

    public BundleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // The layout's views become children of this view itself.
        inflate(context, R.layout.bundle_list_view, this);
    }

    public void setOnBundleSelectedListener(OnBundleSelectedListener listener) {
        onBundleSelectedListener = listener;
    }

    /** The user picked the bundle. */
    void select(CatalogBundle bundle) {
        // Without a listener the tap is dropped.
        if (onBundleSelectedListener != null) {
            onBundleSelectedListener.onBundleSelected(bundle);
        }
    }

    /**
     * A tap on a bundle of the list, when the bundles are shown as a ListView.
     */
    static final class ListItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * The view to tell and the list the tapped item is read from.
         */
        final BundleListView listView;
        final ListView bundlesList;

        ListItemClickListener(BundleListView listView, ListView bundlesList) {
            this.listView = listView;
            this.bundlesList = bundlesList;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reading the item through the list, not its adapter, keeps the position right when
            // the list has header rows.
            listView.select((CatalogBundle) bundlesList.getItemAtPosition(position));
        }
    }

    /**
     * A tap on a bundle's row, when the rows are added to a plain container; the row carries the
     * bundle as its tag.
     */
    static final class RowClickListener implements View.OnClickListener {
        final BundleListView listView;
        final View row;

        RowClickListener(BundleListView listView, View row) {
            this.listView = listView;
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // Reads the tag of the row given when made, not of the clicked view. The tag must be a
            // CatalogBundle, or the cast throws.
            listView.select((CatalogBundle) row.getTag());
        }
    }
}
