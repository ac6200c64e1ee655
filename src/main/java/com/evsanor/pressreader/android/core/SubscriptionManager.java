package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * The publications each service's account subscribes to (auto-delivery: new issues are ordered
 * and downloaded as they come out), as the server last told them. Reached statically, and as
 * PressReaderApp.subscriptions() by the order flow.
 * <p>
 * Calls: get-subscriptions (no fields) and set-subscription (cid, enabled, with-supplements,
 * supplements-only, each 0|1). Both answer with the account's whole list:
 * &lt;subscription&gt;&lt;cid/&gt;&lt;/subscription&gt;...
 */
public class SubscriptionManager {
    private static final String TAG = "SubscriptionManager";

    /** One publication the account subscribes to. */
    public static final class Subscription {
        public final String cid;
        public final long serviceId;

        public Subscription(String cid, long serviceId) {
            this.cid = cid;
            this.serviceId = serviceId;
        }
    }

    /** Told on the UI thread how a change of subscription ended. */
    public interface Callback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * The subscriptions of each account by cid, by its activation number (a sign-in keeps the
     * service's id but is another account); absent until loaded.
     */
    private static final Map<String, Map<String, Subscription>> subscriptions = new ConcurrentHashMap<>();

    /** Loads the subscriptions of every registered service from the server, on this thread. */
    public static void loadFromServer() {
        // Each service loads on its own: a failure is logged and the others still load.
        for (Service service : ServiceRegistry.getServices()) {
            try {
                load(service);
            } catch (Exception e) {
                Logger.instance.log(TAG, "No subscriptions for " + service.name, e);
            }
        }
    }

    /**
     * The account's subscription to the publication, or null when it has none. The service's
     * subscriptions are loaded first if they were not yet (so this may wait on the network).
     */
    public static Subscription getSubscription(String cid, Service service) {
        if (service == null || cid == null) {
            return null;
        }
        Map<String, Subscription> map = subscriptions.get(String.valueOf(service.activationNumber));
        // Only a never-loaded account triggers a load; a loaded empty map counts as loaded. A
        // failed load caches nothing, so the next call tries again.
        if (map == null) {
            try {
                map = load(service);
            } catch (Exception e) {
                Logger.instance.log(TAG, "No subscriptions for " + service.name, e);
                return null;
            }
        }
        return map.get(cid);
    }

    /**
     * Changes the account's subscription to the publication, in the background. With
     * supplementsOnly only its supplements change: they are subscribed to when includeSupplements
     * is set, else dropped. Otherwise the publication is subscribed to (enabled) or dropped, and
     * its supplements with it when they are (includeSupplements) or were (includedSupplements)
     * part of the subscription. The callback hears on the UI thread how it ended.
     */
    public static void setSubscription(final String cid, final boolean includedSupplements, final boolean supplementsOnly,
            final boolean enabled, final boolean includeSupplements, final Service service, final Callback callback) {
        // Example: supplementsOnly with includeSupplements false sends enabled 0, with-supplements
        // 1, supplements-only 1, dropping only the supplements.
        final boolean subscribe = supplementsOnly ? includeSupplements : enabled;
        // Example: dropping (enabled false) a publication whose supplements were included sends
        // with-supplements 1, so they go too.
        final boolean withSupplements = supplementsOnly || (enabled ? includeSupplements : includedSupplements);
        App.getTaskQueue().execute(new Tasks.NamedTask("Subscription.setSubscription") {
            @Override
            public void run() {
                String error = null;
                try {
                    HttpRequestHelper request = new HttpRequestHelper("set-subscription");
                    request.body = "<cid>" + XmlEscaper.escape(cid) + "</cid>"
                            + "<enabled>" + (subscribe ? "1" : "0") + "</enabled>"
                            + "<with-supplements>" + (withSupplements ? "1" : "0") + "</with-supplements>"
                            + "<supplements-only>" + (supplementsOnly ? "1" : "0") + "</supplements-only>";
                    // send also replaces the cached list with the one the server answers.
                    send(request, service);
                } catch (Exception e) {
                    Logger.instance.log(TAG, "Subscription to " + cid + " not changed", e);
                    // An exception without a message still gives the callback a readable error.
                    error = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : App.getString(R.string.error_contacting_server);
                }
                final String message = error;
                MainThreadHandler.init();
                MainThreadHandler.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The request is sent even without a callback; only the report is skipped.
                        if (callback == null) {
                            return;
                        }
                        if (message == null) {
                            callback.onSuccess();
                        } else {
                            callback.onError(message);
                        }
                    }
                });
            }
        });
    }

    /** Loads the service's subscriptions again, on this thread (an order may have changed them). */
    public void refreshService(Service service) {
        if (service == null) {
            return;
        }
        try {
            load(service);
        } catch (Exception e) {
            Logger.instance.log(TAG, "No subscriptions for " + service.name, e);
        }
    }

    private static Map<String, Subscription> load(Service service) throws Exception {
        return send(new HttpRequestHelper("get-subscriptions"), service);
    }

    /** Sends a call that answers with the account's subscriptions, and keeps them. */
    private static Map<String, Subscription> send(HttpRequestHelper request, final Service service) throws Exception {
        final List<String> cids = new ArrayList<>();
        // The listener must be set before execute, as the answer is parsed during execute.
        Element subscription = request.rootElement.getChild("subscription");
        subscription.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // Cids are trimmed, and blank ones are skipped.
                if (!TextUtils.isEmpty(body.trim())) {
                    cids.add(body.trim());
                }
            }
        });
        request.execute(service);
        // A new map replaces the account's list instead of merging into it, so cids the server no
        // longer lists disappear.
        Map<String, Subscription> map = new ConcurrentHashMap<>();
        for (String cid : cids) {
            map.put(cid, new Subscription(cid, service.id));
        }
        // Stored only after execute returns, so a failed call keeps the previous list.
        subscriptions.put(String.valueOf(service.activationNumber), map);
        return map;
    }
}
