package com.evsanor.pressreader.android.core;

import android.graphics.BitmapFactory;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.util.ApiResponse;
import com.evsanor.pressreader.android.registration.RegistrationConfig;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.core.ads.AdInfo;
import com.evsanor.pressreader.android.core.ads.AdPlacement;
import com.evsanor.pressreader.android.core.catalog.IssueDate;
import com.evsanor.pressreader.android.core.related.RelatedItem;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.google.gson.JsonElement;

import org.xml.sax.Attributes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscriber;

/**
 * The back end calls that fetch what a registered service needs besides its registration: for
 * now the online token that JSON calls carry.
 */
public final class LocalResourceChecker {

    /** Online tokens by activation number: a new registration gets a new token. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** The popups page's start data by activation number. */
    private static final Map<String, JsonElement> preloads = new ConcurrentHashMap<>();

    private LocalResourceChecker() {
    }

    /**
     * Forgets the online tokens once the device's access changed (it entered or left a hot zone),
     * so that the next JSON call asks for a token with the new rights.
     */
    public static void check() {
        // Clears only the tokens; the preloads and statuses stay.
        tokens.clear();
    }

    /**
     * The service's online token, asked of the server (get-online-token) the first time; null
     * without a registered service or when the server can't be reached.
     */
    public static String getOnlineToken(Service service) {
        // ConcurrentHashMap refuses null keys, so without an activation number nothing is asked or
        // kept.
        if (service == null || TextUtils.isEmpty(service.activationNumber)) {
            return null;
        }
        String token = tokens.get(service.activationNumber);
        if (token != null) {
            return token;
        }
        // A Holder, because the anonymous listener has to write the result somewhere.
        final Holder<String> reply = new Holder<>();
        HttpRequestHelper request = new HttpRequestHelper("get-online-token");
        request.rootElement.getChild("token").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                reply.value = body;
            }
        });
        try {
            request.execute(service);
        } catch (Exception e) {
            Logger.instance.log("LocalResourceChecker", "No online token for " + service.name, e);
            return null;
        }
        // An empty token is returned but not kept, so it is asked for again next time.
        if (!TextUtils.isEmpty(reply.value)) {
            tokens.put(service.activationNumber, reply.value);
        }
        return reply.value;
    }

    /**
     * Fetches the signed-in user's profile (get-user-profile: user name, first and last name,
     * e-mail and the photo's URL) into the service, then the photo itself. Without force a
     * profile fetched before is kept. Returns null for a service without a signed-in user or
     * when the server can't be reached.
     */
    public static ServiceResult getUserSocialProfile(Service service, boolean force) {
        if (service == null || !service.isAuthorized()) {
            return null;
        }
        // With the photo already loaded and no force, nothing is fetched and the result is the
        // same as a success.
        if (!force && service.photo != null) {
            return new ServiceResult();
        }
        final Map<String, String> reply = new ConcurrentHashMap<>();
        HttpRequestHelper request = new HttpRequestHelper("get-user-profile");
        // All five are children of &lt;profile&gt;; only the elements present in the reply get
        // into the map.
        for (final String field : new String[] {"user-name", "first-name", "last-name", "email", "profile-photo-url"}) {
            request.rootElement.getChild("profile").getChild(field).setEndTextElementListener(new EndTextElementListener() {
                @Override
                public void end(String body) {
                    reply.put(field, body);
                }
            });
        }
        try {
            request.execute(service);
        } catch (Exception e) {
            Logger.instance.log("LocalResourceChecker", "No profile for " + service.name, e);
            return null;
        }
        // A missing element keeps the service's value; an empty one replaces it with "".
        if (reply.containsKey("user-name")) {
            service.userName = reply.get("user-name");
        }
        if (reply.containsKey("first-name")) {
            service.firstName = reply.get("first-name");
        }
        if (reply.containsKey("last-name")) {
            service.lastName = reply.get("last-name");
        }
        if (reply.containsKey("email")) {
            service.email = reply.get("email");
        }
        if (reply.containsKey("profile-photo-url")) {
            service.profilePhotoUrl = reply.get("profile-photo-url");
        }
        // Saved before the photo is fetched, so the profile fields persist even when the photo
        // fails.
        ServiceRegistry.save();
        if (!TextUtils.isEmpty(service.profilePhotoUrl)) {
            try {
                // Fetched on the calling thread. When the data is not an image, decodeStream gives
                // null and photo stays null, so the next call without force fetches again.
                InputStream in = new URL(service.profilePhotoUrl).openStream();
                try {
                    service.photo = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Logger.instance.log("LocalResourceChecker", "No profile photo for " + service.name, e);
            }
        }
        return new ServiceResult();
    }

    /** The last status of each service, by service id. */
    private static final Map<Long, ServiceStatus> statuses = new ConcurrentHashMap<>();

    /** The service's status as last received, or null when none was received yet. */
    public static ServiceStatus getCachedStatus(Service service) {
        // Statuses are kept by service id.
        return service != null ? statuses.get(service.id) : null;
    }

    /**
     * The service's status as last received, asked of the server when there is none yet; null
     * when it can't be had.
     */
    public static ServiceStatus getServiceStatus(Service service) {
        ServiceStatus status = getCachedStatus(service);
        // The server is asked only when nothing is kept yet.
        return status != null ? status : OrderRequests.fetchStatus(service);
    }

    /**
     * The account's status with the service, asked of the server now (get-service-status). The
     * reply holds order-status, credits, subscribed (0|1), expiration-date (yyyy-MM-dd), url,
     * active, free-access, remaining-issues and authorized; a missing element keeps its default.
     * The service's own subscription flag follows the reply.
     */
    public static ServiceStatus getAccessInfo(Service service) throws IOException {
        // Fields whose element is missing from the reply keep ServiceStatus's own defaults.
        final ServiceStatus status = new ServiceStatus();
        HttpRequestHelper request = new HttpRequestHelper("get-service-status");
        RootElement root = request.rootElement;
        root.getChild("order-status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.orderStatus = parseInt(body);
            }
        });
        root.getChild("credits").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.credits = parseInt(body);
            }
        });
        root.getChild("subscribed").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.subscribed = parseFlag(body);
            }
        });
        root.getChild("expiration-date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.expirationDate = parseDate(body);
            }
        });
        root.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.url = body.trim();
            }
        });
        root.getChild("active").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.active = parseFlag(body);
            }
        });
        root.getChild("free-access").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.freeAccess = parseFlag(body);
            }
        });
        root.getChild("remaining-issues").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.remainingIssues = parseInt(body);
            }
        });
        root.getChild("authorized").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                status.authorized = parseFlag(body);
            }
        });
        // A failed call throws here, before the cache and the subscription flag change, so both
        // keep their earlier values.
        request.execute(service);
        statuses.put(service.id, status);
        // The subscription flag is true only when subscribed and not expired.
        service.subscription = status.subscribed && !status.isExpired();
        return status;
    }

    /**
     * The issues of the publication that the service offers, newest first (get-issue-dates with
     * the cid). Each &lt;issue&gt; of the reply holds date (yyyy-MM-dd), issue-number and sequence.
     */
    public static List<IssueDate> getIssueDates(String cid, Service service) throws IOException {
        final List<IssueDate> dates = new ArrayList<>();
        final Holder<IssueDate> current = new Holder<>();
        HttpRequestHelper request = new HttpRequestHelper("get-issue-dates");
        request.body = "<cid>" + XmlEscaper.escape(cid) + "</cid>";
        Element issue = request.rootElement.getChild("issue");
        issue.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // A new IssueDate for each &lt;issue&gt;; the cast picks the Date constructor.
                current.value = new IssueDate((Date) null);
            }
        });
        issue.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An issue whose date is missing or not a date is dropped.
                if (current.value.date != null) {
                    dates.add(current.value);
                }
            }
        });
        issue.getChild("date").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.date = parseDate(body);
            }
        });
        issue.getChild("issue-number").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                // A blank issue number becomes null.
                current.value.issueNumber = TextUtils.isEmpty(body.trim()) ? null : body.trim();
            }
        });
        issue.getChild("sequence").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.sequence = parseInt(body);
            }
        });
        request.execute(service);
        // In the reply's order; nothing is sorted here.
        return dates;
    }

    /**
     * The publications the service relates to the given one (get-related-items with the cid);
     * each &lt;item&gt; of the reply holds cid and title.
     */
    public static List<RelatedItem> getRelatedItems(Service service, String cid) throws IOException {
        final List<RelatedItem> items = new ArrayList<>();
        final Holder<RelatedItem> current = new Holder<>();
        HttpRequestHelper request = new HttpRequestHelper("get-related-items");
        request.body = "<cid>" + XmlEscaper.escape(cid) + "</cid>";
        Element item = request.rootElement.getChild("item");
        item.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                current.value = new RelatedItem();
            }
        });
        item.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // An item without a cid is dropped.
                if (!TextUtils.isEmpty(current.value.cid)) {
                    items.add(current.value);
                }
            }
        });
        item.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.cid = body.trim();
            }
        });
        item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                current.value.title = body;
            }
        });
        request.execute(service);
        return items;
    }

    /**
     * The online ticket the popups page calls the service with: the service's online token,
     * asked of the server again with force. Null when there is none.
     */
    public static String getTicket(boolean force, Service service) {
        // Force drops the kept token, so getOnlineToken asks the server again.
        if (force && service != null && !TextUtils.isEmpty(service.activationNumber)) {
            tokens.remove(service.activationNumber);
        }
        return getOnlineToken(service);
    }

    /** The data the popups page starts with (JSON call "preload"), kept per service unless force. */
    public static JsonElement getPreload(boolean force, Service service) {
        if (service == null || TextUtils.isEmpty(service.activationNumber)) {
            return null;
        }
        // Force skips what is kept. A failed fetch still leaves the earlier entry in the map.
        JsonElement preload = force ? null : preloads.get(service.activationNumber);
        if (preload == null) {
            JsonWebRequest request = new JsonWebRequest("preload");
            preload = request.execute(service);
            // A call with an error, or with no data, returns null and keeps nothing.
            if (request.error != null || preload == null) {
                return null;
            }
            preloads.put(service.activationNumber, preload);
        }
        return preload;
    }

    /**
     * Votes on an article (vote-article: cid, date, article id and the vote, 1 up or -1 down) and
     * returns the votes the server then counts: the user's own vote, the up and the down votes.
     * Null when the server can't be reached.
     */
    public static Integer[] vote(String cid, Service service, Date date, String articleId, int vote) {
        // my, up and down, in that order; they stay null until &lt;votes&gt; is read.
        final Integer[] votes = new Integer[3];
        HttpRequestHelper request = new HttpRequestHelper("vote-article");
        request.body = "<cid>" + XmlEscaper.escape(cid) + "</cid>"
                + "<date>" + (date != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) : "") + "</date>"
                + "<article-id>" + XmlEscaper.escape(articleId) + "</article-id>"
                + "<vote>" + vote + "</vote>";
        request.rootElement.getChild("votes").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                // String.valueOf turns a missing attribute into "null", which parseInt reads as 0
                // instead of failing on null.
                votes[0] = parseInt(String.valueOf(attributes.getValue("my")));
                votes[1] = parseInt(String.valueOf(attributes.getValue("up")));
                votes[2] = parseInt(String.valueOf(attributes.getValue("down")));
            }
        });
        try {
            request.execute(service);
        } catch (Exception e) {
            Logger.instance.log("LocalResourceChecker", "Vote not sent for " + articleId, e);
            return null;
        }
        // Null when the reply had no &lt;votes&gt; element.
        return votes[0] != null ? votes : null;
    }

    /**
     * The timed ads of the library screen for the service (get-ads: each ad's placement, size,
     * delay and duration in ms, and its pages and targets for each orientation).
     */
    public static List<AdInfo> getAds(Service service) throws IOException {
        final List<AdInfo> ads = new ArrayList<AdInfo>();
        HttpRequestHelper request = new HttpRequestHelper("get-ads");
        request.rootElement.getChild("ad").setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                AdInfo ad = new AdInfo();
                // A missing attribute reaches the parsers as "null", and parseInt then gives 0.
                ad.placement = AdPlacement.parse(String.valueOf(attributes.getValue("placement")));
                ad.size = parseInt(String.valueOf(attributes.getValue("size")));
                ad.delay = parseInt(String.valueOf(attributes.getValue("delay")));
                ad.duration = parseInt(String.valueOf(attributes.getValue("duration")));
                ad.portraitUrl = attributes.getValue("portrait-url");
                ad.landscapeUrl = attributes.getValue("landscape-url");
                ad.portraitTarget = attributes.getValue("portrait-target");
                ad.landscapeTarget = attributes.getValue("landscape-target");
                // Each ad is built from its attributes alone and added at its start tag.
                ads.add(ad);
            }
        });
        request.execute(service);
        return ads;
    }

    /**
     * Whether the resource bundles are fetched from the network: not when told to use the copies
     * in the app (localResource), offline, or when the server can't list them (get-resources:
     * each bundle's name, version and addresses). The bundles' listing is taken meanwhile.
     */
    public static boolean useNetwork(boolean localResource) {
        // Runs on every path, the local and offline returns included.
        ResourceUrl.useDefaultUrls();
        if (localResource || !NetworkMonitor.isOnline()) {
            return false;
        }
        // Holders and a list, because the anonymous listeners write to them.
        final Holder<String> name = new Holder<>();
        final Holder<String> version = new Holder<>();
        final List<String> addresses = new ArrayList<String>();
        HttpRequestHelper request = new HttpRequestHelper("get-resources");
        Element resource = request.rootElement.getChild("resource");
        resource.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                name.value = attributes.getValue("name");
                version.value = attributes.getValue("version");
                // Cleared at each resource's start so the previous resource's addresses do not
                // carry over.
                addresses.clear();
            }
        });
        resource.getChild("url").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                addresses.add(body);
            }
        });
        resource.setEndElementListener(new EndElementListener() {
            @Override
            public void end() {
                // Each bundle is listed as soon as its element ends, before the whole reply is
                // parsed.
                ResourceUrl.setListed(name.value, version.value, addresses);
            }
        });
        try {
            // No service: the call carries only the device id.
            request.execute(null);
        } catch (Exception e) {
            Logger.instance.log("LocalResourceChecker", "No resource listing", e);
            return false;
        }
        // True even when the reply listed no bundles.
        return true;
    }

    /** The reply to updateBillingInfo: "ok", or why the update failed, and the field errors. */
    public static class RegistrationResponse {
        /** Each field error's code (606: the card) and message. */
        public List<Pair<Integer, String>> errors = new ArrayList<Pair<Integer, String>>();
        /**
         * "ok", the server's reason, or the call's own failure message.
         */
        public String status;
    }

    /**
     * The account's status with the service, asked of the server now (after a sign-in the kept
     * one is out of date); the kept one, or null, when the server can't be reached.
     */
    public static ServiceStatus checkLocalResources(Service service) {
        try {
            // Any failure, ResponseException included, falls back to the kept status, which may be
            // null.
            return getAccessInfo(service);
        } catch (IOException | RuntimeException e) {
            Logger.instance.log("LocalResourceChecker", "No status for " + service.name, e);
            return getCachedStatus(service);
        }
    }

    /**
     * Makes a user account (create-account) from the sign-up form's fields, sent by their server
     * names: &lt;account&gt;&lt;field name="..."&gt;value&lt;/field&gt;...&lt;/account&gt;. The
     * reply's status is "ok", or the reason the account was not made; a failed call gives its
     * message as the status.
     */
    public static ApiResponse createAccount(SparseArray<RegistrationField> fields) {
        HttpRequestHelper request = new HttpRequestHelper("create-account");
        ApiResponse response = new ApiResponse(request, "status");
        request.body = fieldsXml("account", fields);
        try {
            // Goes to the current service, whatever it is.
            request.execute(ServiceRegistry.getCurrent());
        } catch (IOException e) {
            // A connection failure gets the app's own message; a server error keeps its own text.
            response.setNode("status", PressReaderApp.App.getString(R.string.error_connection));
        } catch (HttpRequestHelper.ResponseException e) {
            response.setNode("status", e.getMessage());
        }
        return response;
    }

    /**
     * Stores the card and address of the signed-in account (update-billing-info), sent as
     * &lt;billing-info&gt;&lt;field name="..."&gt;value&lt;/field&gt;...&lt;/billing-info&gt;.
     * The reply's status is "ok" or the reason; each &lt;field-error code="..."&gt;message&lt;/...&gt;
     * is a field the server refused (606: the card). A failed call gives its message as the
     * status.
     */
    public static RegistrationResponse updateBillingInfo(Map<String, String> params) {
        final RegistrationResponse response = new RegistrationResponse();
        HttpRequestHelper request = new HttpRequestHelper("update-billing-info");
        // The listeners must be set before execute, since the reply is parsed inside it.
        readRegistrationResponse(request, response);
        StringBuilder body = new StringBuilder("<billing-info>");
        // The fields go in the map's iteration order.
        for (Map.Entry<String, String> param : params.entrySet()) {
            body.append(fieldXml(param.getKey(), param.getValue()));
        }
        request.body = body.append("</billing-info>").toString();
        try {
            request.execute(ServiceRegistry.getCurrent());
        } catch (IOException e) {
            response.status = PressReaderApp.App.getString(R.string.error_connection);
        } catch (HttpRequestHelper.ResponseException e) {
            response.status = e.getMessage();
        }
        return response;
    }

    /**
     * Subscribes the service's account to the plan (register-subscription with the plan's
     * &lt;plan-id&gt;), paid by the card of its billing details. The reply is as
     * updateBillingInfo's: a status ("ok" or the reason) and field errors (606: the card).
     */
    public static RegistrationResponse registerSubscription(Service service, String planId) {
        final RegistrationResponse response = new RegistrationResponse();
        HttpRequestHelper request = new HttpRequestHelper("register-subscription");
        readRegistrationResponse(request, response);
        request.body = "<plan-id>" + XmlEscaper.escape(planId) + "</plan-id>";
        try {
            request.execute(service);
        } catch (IOException e) {
            response.status = PressReaderApp.App.getString(R.string.error_connection);
        } catch (HttpRequestHelper.ResponseException e) {
            response.status = e.getMessage();
        }
        return response;
    }

    /**
     * The billing details the account has stored with the service (get-billing-info: a
     * &lt;billing-info&gt; of &lt;field name="..."&gt; elements), as the registration fields
     * they fill; the fields stay empty when the account has none or the server can't be reached.
     */
    public static Observable<SparseArray<RegistrationField>> loadServiceDetails(final Service service) {
        return Observable.create(new Observable.OnSubscribe<SparseArray<RegistrationField>>() {
            @Override
            public void call(Subscriber<? super SparseArray<RegistrationField>> subscriber) {
                // The base config fills the set first, so every field exists even when the call
                // fails.
                final SparseArray<RegistrationField> fields = new SparseArray<RegistrationField>();
                RegistrationConfig.load(fields, R.xml.registration_config_base);
                final Holder<String> name = new Holder<String>();
                HttpRequestHelper request = new HttpRequestHelper("get-billing-info");
                Element field = request.rootElement.getChild("billing-info").getChild("field");
                field.setStartElementListener(new StartElementListener() {
                    @Override
                    public void start(Attributes attributes) {
                        name.value = attributes.getValue("name");
                    }
                });
                field.setEndTextElementListener(new EndTextElementListener() {
                    @Override
                    public void end(String body) {
                        for (int i = 0; i < fields.size(); i++) {
                            // Matched by server name: a name the config lacks is ignored, and
                            // every field with that name is set.
                            if (fields.valueAt(i).name.equals(name.value)) {
                                fields.valueAt(i).value = body;
                            }
                        }
                    }
                });
                // A failure is only logged; the subscriber still gets the config's fields and
                // never onError.
                try {
                    request.execute(service);
                } catch (IOException | RuntimeException e) {
                    Logger.instance.log("LocalResourceChecker", "No billing details", e);
                }
                // The call runs on the subscribing thread, and Android forbids network calls on
                // the main thread.
                subscriber.onNext(fields);
                subscriber.onCompleted();
            }
        });
    }

    /** Fills the response from the reply's &lt;status&gt; and &lt;field-error code="..."&gt;. */
    private static void readRegistrationResponse(HttpRequestHelper request, final RegistrationResponse response) {
        request.rootElement.getChild("status").setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                response.status = body;
            }
        });
        // The code is read at the start tag and used at the end of the same &lt;field-error&gt;.
        final Holder<Integer> code = new Holder<Integer>();
        Element fieldError = request.rootElement.getChild("field-error");
        fieldError.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                code.value = parseInt(attributes.getValue("code"));
            }
        });
        fieldError.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                response.errors.add(new Pair<Integer, String>(code.value, body));
            }
        });
    }

    private static String fieldsXml(String element, SparseArray<RegistrationField> fields) {
        StringBuilder xml = new StringBuilder("<").append(element).append('>');
        for (int i = 0; i < fields.size(); i++) {
            RegistrationField field = fields.valueAt(i);
            // Null values are left out; empty strings are sent.
            if (field.value != null) {
                xml.append(fieldXml(field.name, field.value));
            }
        }
        return xml.append("</").append(element).append('>').toString();
    }

    private static String fieldXml(String name, String value) {
        // Both are escaped: the name sits inside a quoted attribute.
        return "<field name=\"" + XmlEscaper.escape(name) + "\">" + XmlEscaper.escape(value) + "</field>";
    }

    /**
     * Unparsable text gives 0. For example, " 12 " gives 12, while "" and "1.5" both give 0.
     */
    private static int parseInt(String body) {
        try {
            return Integer.parseInt(body.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Only "1" or "true" in any case counts as true; "yes" and "0" give false.
     */
    private static boolean parseFlag(String body) {
        return "1".equals(body.trim()) || "true".equalsIgnoreCase(body.trim());
    }

    /** A yyyy-MM-dd date; null when empty or not a date. */
    private static Date parseDate(String body) {
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. Empty text
            // throws ParseException and gives null.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(body.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Where the service's page images come from (the first page of an issue, with its cid, date
     * and width in the query); null without a service.
     */
    public static List<String> getCloudUrls(Service service) {
        if (service == null) {
            return null;
        }
        // Always a list of exactly one address once there is a service.
        return Collections.singletonList(ResourceUrl.instance.buildRequestUrl(service, null, "page-image"));
    }
}
