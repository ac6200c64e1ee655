/*
 * Turns a list of CatalogBundle into list rows. getCount and getItem read the list directly, and
 * getView fills a bundle_list_item row, reusing the row the list hands back when there is one,
 * with the bundle at that position.
 */
package com.evsanor.pressreader.android.se.bundle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;

import java.util.List;

/**
 * Rows of bundles: title, description and price. Each row carries its bundle as its tag, which
 * makes it a row to pick.
 */
public class BundleAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<CatalogBundle> bundles;

    public BundleAdapter(Context context, List<CatalogBundle> bundles) {
        this.inflater = LayoutInflater.from(context);
        this.bundles = bundles;
    }

    @Override
    public int getCount() {
        return bundles.size();
    }

    @Override
    public CatalogBundle getItem(int position) {
        return bundles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The bundle's own id serves as the row id, so two bundles with one id give their rows the
        // same id.
        return bundles.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps nothing from its last bundle, because all three texts and the tag
        // are set anew below.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.bundle_list_item, parent, false);
        CatalogBundle bundle = bundles.get(position);
        ((TextView) view.findViewById(R.id.title)).setText(bundle.title);
        ((TextView) view.findViewById(R.id.details)).setText(bundle.description);
        ((TextView) view.findViewById(R.id.value)).setText(bundle.price);
        view.setTag(bundle);
        return view;
    }
}
