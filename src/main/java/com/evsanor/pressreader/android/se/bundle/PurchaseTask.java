package com.evsanor.pressreader.android.se.bundle;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndTextElementListener;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.XmlEscaper;
import com.evsanor.pressreader.android.core.catalog.CatalogBundle;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.CatalogTitle;

import java.io.IOException;
import java.util.List;

/**
 * Asks the back end for a bundle of picked issues: its invoice, or (useAccount) the purchase paid
 * through the signed-in account. Both calls take
 * &lt;bundle-id/&gt;&lt;category/&gt;&lt;cid/&gt;... (one cid per issue picked). "get-bundle-invoice" answers
 * &lt;invoice&gt;&lt;cid/&gt;&lt;title/&gt;&lt;price/&gt;&lt;/invoice&gt; (the publication and the total);
 * "purchase-bundle" answers &lt;result/&gt;, or refuses with an error when the account can't pay.
 * The listener hears on the main thread.
 */
public class PurchaseTask extends AsyncTask<Void, Void, Object> {

    public interface Listener {
        void onInvoiceLoading();

        void onInvoiceLoaded(boolean loaded);

        void onInvoiceReady(CatalogTitle publication, CatalogBundle bundle, List<CatalogIssue> issues);

        /** The host is to take the user through payment for the bundle. */
        void onPurchase(CatalogBundle bundle, List<CatalogIssue> items);

        void onError();

        void onLoading();

        /** The back end could not be reached; the user may try again. */
        void onRetry();

        /** The bundle was bought. */
        void onDone();
    }

    private final Listener listener;
    private final CatalogBundle bundle;
    private final List<CatalogIssue> issues;
    private final String category;
    private final boolean useAccount;

    private String cid;
    private String title;
    private String price;

    public PurchaseTask(Listener listener, CatalogBundle bundle, List<CatalogIssue> issues, String category, boolean useAccount) {
        this.listener = listener;
        this.bundle = bundle;
        this.issues = issues;
        this.category = category;
        this.useAccount = useAccount;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the call; the purchase and the invoice each have their
        // own loading callback.
        if (useAccount) {
            listener.onLoading();
        } else {
            listener.onInvoiceLoading();
        }
    }

    /** Returns null when the call went through, else the exception it ended with. */
    @Override
    protected Object doInBackground(Void... params) {
        HttpRequestHelper request = new HttpRequestHelper(useAccount ? "purchase-bundle" : "get-bundle-invoice");
        StringBuilder body = new StringBuilder("<bundle-id>").append(bundle.id).append("</bundle-id>");
        // No category element is sent when category is null. The category and the cids are
        // escaped, and the id is a number.
        if (category != null) {
            body.append("<category>").append(XmlEscaper.escape(category)).append("</category>");
        }
        for (CatalogIssue issue : issues) {
            body.append("<cid>").append(XmlEscaper.escape(issue.cid)).append("</cid>");
        }
        request.body = body.toString();
        // Set for both calls. A purchase-bundle reply has no invoice, so cid, title and price stay
        // null then.
        Element invoice = request.rootElement.getChild("invoice");
        invoice.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                cid = body;
            }
        });
        invoice.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                title = body;
            }
        });
        invoice.getChild("price").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                price = body;
            }
        });
        try {
            request.execute(ServiceRegistry.get(bundle.serviceId));
            return null;
        } catch (Exception e) {
            Logger.instance.log("PurchaseTask", request.tag + " failed", e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object error) {
        if (!useAccount) {
            listener.onInvoiceLoaded(error == null);
            if (error == null) {
                // The total replaces the price on the shared CatalogBundle itself, and only when
                // the reply sent one.
                if (price != null) {
                    bundle.price = price;
                }
                // cid and title are null if the invoice left them out.
                listener.onInvoiceReady(new CatalogTitle(cid, title), bundle, issues);
                return;
            }
        } else if (error == null) {
            listener.onDone();
            return;
        }
        // Reached by a failed invoice after onInvoiceLoaded(false), or by a failed purchase. Only
        // an IOException offers a retry; any other error ends with onError.
        if (error instanceof IOException) {
            listener.onRetry();
        } else {
            listener.onError();
        }
    }
}
