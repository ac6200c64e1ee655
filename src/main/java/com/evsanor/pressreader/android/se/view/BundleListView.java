package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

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
        inflate(context, R.layout.bundle_list_view, this);
    }

    public void setOnBundleSelectedListener(OnBundleSelectedListener listener) {
        onBundleSelectedListener = listener;
    }

    /** The user picked the bundle. */
    void select(CatalogBundle bundle) {
        if (onBundleSelectedListener != null) {
            onBundleSelectedListener.onBundleSelected(bundle);
        }
    }
}
