/*
 * Lays out a vertical column of a progress bar, the invoice text and a buy button. setLoading
 * shows the progress alone. setupInvoice stores the bundle and issues and writes the invoice text.
 * The button then hands those stored objects to the listener.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.CatalogTitle;

import java.util.List;

/**
 * The invoice of the issues picked: the publication, the bundle, the issues and the price, with
 * the button that confirms the purchase. While the invoice loads only the progress shows.
 */
public class BundleInvoiceView extends LinearLayout {

    public interface OnPurchaseConfirmListener {
        void onPurchaseConfirmed(CatalogBundle bundle, List<CatalogIssue> items);
    }

    /**
     * Package-visible. The order they are added puts the progress on top, then the text, then the
     * button.
     */
    final View contentView;
    final View actionsView;
    final View progressView;
    private final TextView text;
    private OnPurchaseConfirmListener listener;
    private CatalogBundle bundle;
    private List<CatalogIssue> issues;

    public BundleInvoiceView(Context context) {
        this(context, null);
    }

    public BundleInvoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        progressView = new ProgressBar(context);
        addView(progressView);
        text = new TextView(context);
        contentView = text;
        addView(contentView);
        Button confirm = new Button(context);
        confirm.setText(R.string.bundle_buy);
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be unset, and bundle stays null until setupInvoice runs, so a
                // tap before the invoice is set up is dropped.
                if (listener != null && bundle != null) {
                    listener.onPurchaseConfirmed(bundle, issues);
                }
            }
        });
        actionsView = confirm;
        addView(actionsView);
    }

    public void setOnPurchaseConfirmListener(OnPurchaseConfirmListener listener) {
        this.listener = listener;
    }

    /** Shows the progress alone, until the invoice is set up. */
    public void setLoading() {
        setVisibility(VISIBLE);
        progressView.setVisibility(VISIBLE);
        contentView.setVisibility(GONE);
        actionsView.setVisibility(GONE);
    }

    /** Shows the invoice; it is called on the main thread, whose handler the host passes. */
    public void setupInvoice(CatalogTitle publication, CatalogBundle bundle, List<CatalogIssue> issues, Handler handler) {
        // Kept so that the confirm button passes on these same objects.
        this.bundle = bundle;
        this.issues = issues;
        StringBuilder invoice = new StringBuilder();
        // With no publication title the text starts at the bundle title. For issues A and B the
        // lines read: publication, bundle, "  A", "  B", then the total.
        if (publication.title != null) {
            invoice.append(publication.title).append('\n');
        }
        invoice.append(bundle.title);
        for (CatalogIssue issue : issues) {
            invoice.append("\n  ").append(issue.title);
        }
        // bundle.price may already hold the price PurchaseTask took from the invoice reply, so the
        // total follows the back end.
        invoice.append('\n').append(getResources().getString(R.string.bundle_total, bundle.price));
        text.setText(invoice);
    }
}
