package com.evsanor.pressreader.android.iap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An in-app product that pays for an issue, as the order server offers it: its store SKU and the
 * price shown, which the store's own price replaces once the store has listed the product.
 */
public class IapProduct implements Parcelable {
    public String productId;
    /**
     * Not final, because the store's own price replaces it once the store lists the product.
     */
    public String price;

    public IapProduct(String productId, String price) {
        // The store's listed price may later replace this one.
        this.productId = productId;
        this.price = price;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two methods must change
     * together.
     */
    protected IapProduct(Parcel in) {
        productId = in.readString();
        price = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productId);
        dest.writeString(price);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IapProduct> CREATOR = new Creator<IapProduct>() {
        @Override
        public IapProduct createFromParcel(Parcel in) {
            return new IapProduct(in);
        }

        @Override
        public IapProduct[] newArray(int size) {
            return new IapProduct[size];
        }
    };
}
