package com.evsanor.pressreader.android.registration;

import android.os.Parcel;
import android.os.Parcelable;
import android.sax.Element;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.ServiceRegistry;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;

/**
 * A subscription plan the service sells: what it costs, how far back its issues reach and how
 * many issues it downloads automatically. The key plan is the one offered first; print plans
 * (a print subscription with digital access) are listed last, after a divider.
 */
public class SubscriptionPlan implements Parcelable {
    /** The number of print plans in the last list fetched. */
    private static int dividerCount;

    public String id;
    public String title;
    public String price;
    /** How far back the plan's issues reach, e.g. "90 days". */
    public String backIssues;
    /** How many issues the plan downloads automatically, e.g. "5". */
    public String autoDownloads;
    boolean popular;
    boolean key;
    boolean print;

    private SubscriptionPlan() {
    }

    public boolean isPopular() {
        return popular;
    }

    /** Whether this is the key plan, the one offered first. */
    public Boolean getKey() {
        return key;
    }

    /** How many plans at the end of the list are print plans, after the divider. */
    public static int getDividerCount() {
        return dividerCount;
    }

    /**
     * The plans of the current service, from the server (get-subscription-plans: a &lt;plans&gt;
     * element with a &lt;plan id= title= price= back-issues= auto-downloads= popular= key=
     * print=/&gt; for each, print plans last). A server that can't be reached gives no plans.
     */
    public static Observable<List<SubscriptionPlan>> fetchPlans() {
        // The work runs on the subscribing thread each time the Observable is subscribed, so every
        // subscription makes its own request and rewrites dividerCount.
        return Observable.create(new Observable.OnSubscribe<List<SubscriptionPlan>>() {
            @Override
            public void call(Subscriber<? super List<SubscriptionPlan>> subscriber) {
                final List<SubscriptionPlan> plans = new ArrayList<SubscriptionPlan>();
                HttpRequestHelper request = new HttpRequestHelper("get-subscription-plans");
                // The listener fires only for plan elements nested in plans under the reply's
                // root; plan elements anywhere else are not read.
                Element plan = request.rootElement.getChild("plans").getChild("plan");
                plan.setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        SubscriptionPlan p = new SubscriptionPlan();
                        p.id = attributes.getValue("id");
                        p.title = attributes.getValue("title");
                        p.price = attributes.getValue("price");
                        p.backIssues = attributes.getValue("back-issues");
                        p.autoDownloads = attributes.getValue("auto-downloads");
                        // These flags are true only for the exact text "true"; a missing attribute
                        // or any other value gives false.
                        p.popular = "true".equals(attributes.getValue("popular"));
                        p.key = "true".equals(attributes.getValue("key"));
                        p.print = "true".equals(attributes.getValue("print"));
                        plans.add(p);
                    }
                });
                try {
                    request.execute(ServiceRegistry.getCurrent());
                } catch (Exception e) {
                    Logger.instance.log("SubscriptionPlan", "No plans", e);
                    // A failure part way through drops the plans already parsed, so subscribers
                    // get an empty list rather than a partial one, and never onError.
                    plans.clear();
                }
                int prints = 0;
                for (SubscriptionPlan p : plans) {
                    if (p.print) {
                        prints++;
                    }
                }
                // The count covers print plans wherever they are in the list; it marks the divider
                // only while the server lists them last. The last fetch to finish sets it for
                // every caller.
                dividerCount = prints;
                subscriber.onNext(plans);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Reads in exactly the order writeToParcel writes. Changing one side without the other shifts
     * every later field.
     */
    protected SubscriptionPlan(Parcel in) {
        id = in.readString();
        title = in.readString();
        price = in.readString();
        backIssues = in.readString();
        autoDownloads = in.readString();
        popular = in.readInt() != 0;
        key = in.readInt() != 0;
        print = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor. The booleans go as 1 or 0.
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(price);
        dest.writeString(backIssues);
        dest.writeString(autoDownloads);
        dest.writeInt(popular ? 1 : 0);
        dest.writeInt(key ? 1 : 0);
        dest.writeInt(print ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {
        @Override
        public SubscriptionPlan createFromParcel(Parcel in) {
            return new SubscriptionPlan(in);
        }

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }
    };
}
