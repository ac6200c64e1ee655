package com.evsanor.pressreader.android.se.view;

import com.evsanor.pressreader.android.core.catalog.CatalogBundle;

import rx.functions.Func1;

/**
 * Keeps the bundles the view offers: the one its host named (bundleId), or all for none (0).
 */
final class BundleView$7 implements Func1<CatalogBundle, Boolean> {
    final BundleView bundleView;

    BundleView$7(BundleView bundleView) {
        this.bundleView = bundleView;
    }

    @Override
    public Boolean call(CatalogBundle bundle) {
        return bundleView.bundleId == 0 || bundle.id == bundleView.bundleId;
    }
}
