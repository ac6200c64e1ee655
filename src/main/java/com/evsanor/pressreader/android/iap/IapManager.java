package com.evsanor.pressreader.android.iap;

/**
 * An in-app purchase that pays for an order: the product bought and the store's purchase token,
 * which the order server checks with the store before it gives out the issue.
 */
public class IapManager {
    /**
     * Both fields are kept as given; nothing here checks them for null.
     */
    public final String productId;
    public final String purchaseToken;

    public IapManager(String productId, String purchaseToken) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
    }
}
