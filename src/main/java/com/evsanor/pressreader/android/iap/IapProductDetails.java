package com.evsanor.pressreader.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the in-app billing store lists it (one entry of getSkuDetails' DETAILS_LIST):
 * its SKU and its price, formatted in the user's currency.
 */
public class IapProductDetails {
    public final String productId;
    public final String price;

    public IapProductDetails(String skuJson) throws JSONException {
        JSONObject json = new JSONObject(skuJson);
        // A missing productId throws JSONException, but a missing price does not fail the parse.
        productId = json.getString("productId");
        price = json.optString("price");
    }
}
