/*
 * Stand-in for Google Play's in-app billing service (the IInAppBillingService AIDL interface of
 * billing API 3), which can't be had here. Binding to the Play store gives no store on these
 * machines, so Stub.asInterface answers with Store, a store in this process that is never paid:
 * it lists the app's products (products.txt beside this file), owns only what a test marks as
 * paid (Store.markPaid), and answers every purchase of a product not owned with
 * BILLING_UNAVAILABLE, so no purchase completes by itself.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder instanceof IInAppBillingService) {
                return (IInAppBillingService) binder;
            }
            // Any binder that is not already this interface, null included, gives the in-process
            // Store; a generated AIDL Stub returns null for null and a proxy otherwise.
            return Store.instance;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** The store in this process: products by SKU, and the purchases a test marked as paid. */
    final class Store extends Stub {
        static final int RESULT_OK = 0;
        static final int RESULT_BILLING_UNAVAILABLE = 3;
        static final int RESULT_ITEM_UNAVAILABLE = 4;
        static final int RESULT_ITEM_ALREADY_OWNED = 7;
        static final int RESULT_ITEM_NOT_OWNED = 8;

        public static final Store instance = new Store();

        /** Prices by SKU. */
        private final Map<String, String> products = new LinkedHashMap<>();
        /** Purchase tokens by SKU. */
        private final Map<String, String> owned = new LinkedHashMap<>();

        /** Lists the products of products.txt (a SKU and a price, such as "$1.99", a line). */
        private Store() {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(Store.class.getResourceAsStream("products.txt"), "UTF-8"))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] words = line.trim().split("\\s+");
                    if (words.length == 2 && !words[0].startsWith("#")) {
                        products.put(words[0], words[1]);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A test's own call: the product is bought and owned; returns the purchase token. */
        public synchronized String markPaid(String sku) {
            String token = UUID.randomUUID().toString();
            owned.put(sku, token);
            return token;
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus != null) {
                for (String sku : skus) {
                    if (products.containsKey(sku)) {
                        details.add(json("productId", sku, "type", type, "price", products.get(sku)));
                    }
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            if (!products.containsKey(sku)) {
                return response(RESULT_ITEM_UNAVAILABLE);
            }
            if (owned.containsKey(sku)) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
            // Nothing here takes a payment, so no buy intent is given.
            return response(RESULT_BILLING_UNAVAILABLE);
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> purchases = new ArrayList<>();
            for (Map.Entry<String, String> purchase : owned.entrySet()) {
                skus.add(purchase.getKey());
                purchases.add(json("packageName", packageName, "productId", purchase.getKey(), "purchaseToken", purchase.getValue()));
            }
            // Unlike Google Play, this puts no INAPP_DATA_SIGNATURE_LIST and ignores the type. It
            // gives every owned item at once, with no continuation token.
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            return result;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String> purchase : owned.entrySet()) {
                if (purchase.getValue().equals(purchaseToken)) {
                    owned.remove(purchase.getKey());
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        private static String json(String... keysAndValues) {
            JSONObject object = new JSONObject();
            try {
                for (int i = 0; i < keysAndValues.length; i += 2) {
                    object.put(keysAndValues[i], keysAndValues[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return object.toString();
        }
    }
}
