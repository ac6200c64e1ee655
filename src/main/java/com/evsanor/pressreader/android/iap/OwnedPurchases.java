package com.evsanor.pressreader.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app products the user owns (bought and not yet consumed), by SKU, as the billing store's
 * getPurchases lists them.
 */
public class OwnedPurchases {
    /**
     * Keyed by SKU, so a second purchase with the same SKU replaces the first.
     */
    public final Map<String, PurchaseData> purchases = new HashMap<String, PurchaseData>();

    /** One purchase: the INAPP_PURCHASE_DATA JSON of the billing store. */
    public static class PurchaseData {
        public final String productId;
        public final String purchaseToken;

        public PurchaseData(String json) throws JSONException {
            JSONObject purchase = new JSONObject(json);
            // Both fields are required, because getString throws JSONException when either is
            // missing.
            productId = purchase.getString("productId");
            purchaseToken = purchase.getString("purchaseToken");
        }
    }
}
