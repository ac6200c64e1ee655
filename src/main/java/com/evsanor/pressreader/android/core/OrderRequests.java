package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.iap.IapManager;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.registration.NotValidCCException;

import org.xml.sax.Attributes;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * The back end calls of an issue order, run on the caller's (background) thread:
 * <ul>
 * <li>get-service-status: the account's status with a service (see LocalResourceChecker.getAccessInfo);</li>
 * <li>get-issues: asks for an issue. Fields: cid, issue-date (yyyy-MM-dd), include-supplements
 * (0|1), and for an in-app purchase product-id and purchase-token. The reply's elements become
 * GetIssuesResponse.fields (result, request-access-result, result-description,
 * result-full-description, price, price-formatted, title), with subscription-id and
 * &lt;product&gt;&lt;product-id/&gt;&lt;price/&gt;&lt;/product&gt; elements for the payment screens.
 * Result 0: the issue is the account's;</li>
 * <li>purchase-issue: buys it. Same fields, without the in-app ones. Reply: result (0 bought,
 * 2 the payment card is not valid, else refused) and result-description.</li>
 * </ul>
 * An issue that becomes the account's is brought into the library at once (MyLibrary2.sync),
 * which queues its download.
 */
public final class OrderRequests {
    private static final String TAG = "OrderRequests";
    /** The reply elements kept in GetIssuesResponse.fields. */
    private static final String[] FIELDS = {"result", "request-access-result", "result-description",
            "result-full-description", "price", "price-formatted", "title"};

    private OrderRequests() {
    }

    /** The account's status with the service, asked of the server now; null when it can't be had. */
    public static ServiceStatus fetchStatus(Service service) {
        if (service == null) {
            return null;
        }
        try {
            return LocalResourceChecker.getAccessInfo(service);
        } catch (Exception e) {
            Logger.instance.log(TAG, "No status for " + service.name, e);
            return null;
        }
    }

    /**
     * Asks the service for the issue (get-issues). iap, when given, is the in-app purchase that
     * pays for it. Throws HttpRequestHelper.ResponseException when the server answers with an
     * error.
     */
    public static GetIssuesResponse fetch(String cid, Date date, boolean includeSupplements, Service service, IapManager iap) throws IOException {
        // Final so the parse listeners below can fill it while the reply is read.
        final GetIssuesResponse response = new GetIssuesResponse(cid, date, service);
        HttpRequestHelper request = new HttpRequestHelper("get-issues");
        StringBuilder body = issueFields(cid, date, includeSupplements);
        if (iap != null) {
            // Escaped because the values go inside XML elements; they follow the issue fields in
            // the body.
            body.append("<product-id>").append(XmlEscaper.escape(iap.productId)).append("</product-id>")
                    .append("<purchase-token>").append(XmlEscaper.escape(iap.purchaseToken)).append("</purchase-token>");
        }
        request.body = body.toString();

        RootElement root = request.rootElement;
        // Only direct children of the root are matched, so an element with the same name nested
        // deeper, such as product/price, does not overwrite these fields. A repeated element keeps
        // the last value.
        for (final String name : FIELDS) {
            root.getChild(name).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String text) {
                    response.fields.put(name, text.trim());
                }
            });
        }
        root.getChild("subscription-id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                response.subscriptionId = text.trim();
            }
        });
        // One holder for all product elements; each start puts a new IapProduct in it, so
        // product-id and price always go to the product being read.
        final Holder<IapProduct> product = new Holder<>();
        Element productElement = root.getChild("product");
        productElement.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                product.value = new IapProduct(null, null);
            }
        });
        productElement.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // A product without a product-id is dropped.
                if (!TextUtils.isEmpty(product.value.productId)) {
                    response.products.add(product.value);
                }
            }
        });
        productElement.getChild("product-id").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                product.value.productId = text.trim();
            }
        });
        productElement.getChild("price").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                product.value.price = text.trim();
            }
        });

        // The fields are read only after execute returns, so the listeners must have run by then.
        request.execute(service);
        // A missing result is null and counts as not granted, so the library is not synced.
        if ("0".equals(response.fields.get("result"))) {
            App.getMyLibrary().sync(service);
        }
        return response;
    }

    /**
     * Buys the issue (purchase-issue). Returns whether it was bought; when it was not, error
     * receives the server's reason if it gave one. Throws NotValidCCException when the payment
     * card is not valid, HttpRequestHelper.ResponseException when the server answers with an
     * error, and a RuntimeException when it can't be reached.
     */
    public static boolean purchase(String cid, Date date, boolean includeSupplements, final Holder<String> error, Service service) {
        // Holders let the anonymous listeners hand values back, since they can only capture final
        // locals.
        final Holder<String> result = new Holder<>();
        final Holder<String> description = new Holder<>();
        HttpRequestHelper request = new HttpRequestHelper("purchase-issue");
        request.body = issueFields(cid, date, includeSupplements).toString();
        request.rootElement.getChild("result").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                result.value = text.trim();
            }
        });
        request.rootElement.getChild("result-description").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String text) {
                description.value = text.trim();
            }
        });
        try {
            request.execute(service);
        } catch (IOException e) {
            // The server was not reached: told apart from a refusal, it asks the user to retry.
            throw new RuntimeException("Purchase of " + cid + " failed", e);
        }

        // A missing result element leaves null, which falls through to false.
        if ("0".equals(result.value)) {
            App.getMyLibrary().sync(service);
            return true;
        }
        if ("2".equals(result.value)) {
            // purchase declares no checked exceptions, so NotValidCCException is unchecked and
            // callers must catch it themselves.
            throw new NotValidCCException(description.value);
        }
        // error may be null; an empty description leaves the caller's value as it was.
        if (!TextUtils.isEmpty(description.value) && error != null) {
            error.value = description.value;
        }
        return false;
    }

    /**
     * Returns the builder so fetch can append the in-app fields. The date is formatted in the
     * default time zone with Locale.US digits; includeSupplements true becomes "1", false "0".
     */
    private static StringBuilder issueFields(String cid, Date date, boolean includeSupplements) {
        return new StringBuilder()
                .append("<cid>").append(XmlEscaper.escape(cid)).append("</cid>")
                .append("<issue-date>").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)).append("</issue-date>")
                .append("<include-supplements>").append(includeSupplements ? "1" : "0").append("</include-supplements>");
    }
}
