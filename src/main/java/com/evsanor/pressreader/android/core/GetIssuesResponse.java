package com.evsanor.pressreader.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.evsanor.pressreader.android.iap.IapProduct;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The server's answer to an issue order (OrderRequests.fetch): the reply's fields by element name
 * (result, request-access-result, price, price-formatted, result-description...), the issue it
 * is about, and what the payment screens need to sell it (the in-app products, the subscription
 * plan). It travels to the sign-in, sign-up and payment screens as the "get_issues_result" extra.
 */
public class GetIssuesResponse implements Parcelable {
    /**
     * The reply's elements by name; keys and values are written to the parcel in pairs.
     */
    public HashMap<String, String> fields = new HashMap<String, String>();
    /** Where the issue may be read without ordering it, or null. */
    public String redirectUrl;
    /** The service the order went to. */
    public Service service;
    /** The in-app products that pay for the issue. */
    public List<IapProduct> products = new ArrayList<IapProduct>();
    /** The subscription plan the server suggests for the publication, or null. */
    public String subscriptionId;

    private String cid;
    private Date issueDate;

    public GetIssuesResponse(String cid, Date issueDate, Service service) {
        this.cid = cid;
        this.issueDate = issueDate;
        this.service = service;
    }

    /**
     * Reads in exactly the order writeToParcel writes: the field count and pairs, then
     * redirectUrl, service, products, subscriptionId, cid and the date.
     */
    protected GetIssuesResponse(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            fields.put(in.readString(), in.readString());
        }
        redirectUrl = in.readString();
        service = (Service) in.readSerializable();
        // Fills the list the field initializer already made.
        in.readTypedList(products, IapProduct.CREATOR);
        subscriptionId = in.readString();
        cid = in.readString();
        long time = in.readLong();
        // Long.MIN_VALUE marks a missing date, so null survives the parcel.
        issueDate = time != Long.MIN_VALUE ? new Date(time) : null;
    }

    /** The publication's cid. */
    public String getCid() {
        return cid;
    }

    /** The issue date as yyyy-MM-dd; "" when unknown. */
    public String getDate() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII.
        return issueDate != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(issueDate) : "";
    }

    /** The publication's title as the catalog gives it (issue-title), else as the reply does. */
    public String getTitle() {
        String title = fields.get("issue-title");
        // An empty issue-title falls back to title as well; the result may still be null.
        return title != null && !title.isEmpty() ? title : fields.get("title");
    }

    /** The issue's price as shown to the user (price-formatted), else the bare price. */
    public String getPrice() {
        String price = fields.get("price-formatted");
        // Any price-formatted present wins, even an empty one.
        return price != null ? price : fields.get("price");
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count goes first so that the reading constructor knows how many pairs follow.
        dest.writeInt(fields.size());
        for (HashMap.Entry<String, String> field : fields.entrySet()) {
            dest.writeString(field.getKey());
            dest.writeString(field.getValue());
        }
        dest.writeString(redirectUrl);
        dest.writeSerializable(service);
        dest.writeTypedList(products);
        dest.writeString(subscriptionId);
        dest.writeString(cid);
        // Long.MIN_VALUE stands for a null date; see the reading constructor.
        dest.writeLong(issueDate != null ? issueDate.getTime() : Long.MIN_VALUE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<GetIssuesResponse> CREATOR = new Creator<GetIssuesResponse>() {
        @Override
        public GetIssuesResponse createFromParcel(Parcel in) {
            return new GetIssuesResponse(in);
        }

        @Override
        public GetIssuesResponse[] newArray(int size) {
            return new GetIssuesResponse[size];
        }
    };
}
