package com.evsanor.pressreader.android.se.view;

import com.evsanor.pressreader.android.core.catalog.CatalogBundle;

import rx.functions.Action1;

/**
 * Adds each bundle the loaders keep to the view's list.
 */
final class BundleView$6 implements Action1<CatalogBundle> {
    final BundleView bundleView;

    BundleView$6(BundleView bundleView) {
        this.bundleView = bundleView;
    }

    @Override
    public void call(CatalogBundle bundle) {
        bundleView.bundles.add(bundle);
    }
}
