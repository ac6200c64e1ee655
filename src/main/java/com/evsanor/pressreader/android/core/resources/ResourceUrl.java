package com.evsanor.pressreader.android.core.resources;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * A resource bundle of the app (unpacked under the app's files) and the addresses of the back
 * end: the server's base URL is the string resource service_base_url; a registered service has
 * its own service URL. A call goes to &lt;service URL or base URL&gt;&lt;tag&gt;.
 * <p>
 * The server lists the bundles (get-resources: name, version, addresses); ResourceUrlDownloader
 * fetches a required bundle whose listed version is newer than the one unpacked, or that is
 * missing, from the first address that answers, or takes the copy in the app's assets
 * (resources/&lt;file name of the address&gt;) when the network is not used. A bundle that is
 * not required is a link: the listed address is all there is of it.
 */
public final class ResourceUrl {

    /** The bundles by name, in the order they are fetched; ResourceUrlDownloader locks on it. */
    public static final Map<String, ResourceUrl> resources = new LinkedHashMap<String, ResourceUrl>();

    /** The bundle with the web views' pages, styles and scripts (popups.html, signalrproxy.html). */
    public static final ResourceUrl instance = new ResourceUrl("online-view-files", true, true);

    /** The picture CreateAccount shows once an account is made (account_created.png). */
    public static final ResourceUrl accountCreatedImage = new ResourceUrl("account-created", false, true);

    /** The help center's web address, as the server lists it. */
    public static final ResourceUrl helpCenter = new ResourceUrl("help-center", false, false);

    /** The servers the app is built to use, as the feedback mail names them. */
    public static final Host PRIMARY = new Host(R.string.service_base_url);
    /**
     * Each host reads its string resource once, when this class is first used.
     */
    public static final Host SECONDARY = new Host(R.string.resource_server_secondary);
    public static final Host TERTIARY = new Host(R.string.resource_server_tertiary);
    public static final Host QUATERNARY = new Host(R.string.resource_server_quaternary);

    /** The web addresses of the services, for the pages that call a service themselves. */
    public static final ServiceUrls serviceUrls = new ServiceUrls();

    /** Sent when a bundle has been unpacked anew; the extra "name" names it. */
    public static final String ACTION_UPDATED = "com.evsanor.pressreader.android.RESOURCE_UPDATED";
    /**
     * The unpacked versions are kept in this preferences file, one entry per bundle name.
     */
    static final String PREFS_NAME = "resource_url_downloader_settings";

    public final String name;
    /** Fetched before the others (ResourceUrlDownloader.download(true)). */
    public final boolean important;
    private final boolean required;
    /** The version unpacked, or null. */
    public String version;
    /** The version the server lists, or null when it lists none. */
    public String onlineVersion;
    /** The addresses to fetch the bundle from, in order. */
    public List<String> urls = Collections.emptyList();

    private ResourceUrl(String name, boolean important, boolean required) {
        this.name = name;
        this.important = important;
        this.required = required;
        // Runs while the class is initialized, so PressReaderApp.App must already be set when
        // ResourceUrl is first used.
        this.version = App.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, null);
        // Static fields initialize in the order they are written, so resources must be declared
        // before the bundles; their order there is the fetch order.
        resources.put(name, this);
    }

    /** A server address; empty when there is none. */
    public static final class Host {
        public final String url;

        Host(int resId) {
            // Read once; changing the string later does not change url.
            url = App.getString(resId);
        }
    }

    public static final class ServiceUrls {
        /** The service's own URL, or the server's base URL for no service or one without a URL. */
        public String getServiceUrl(Service service) {
            if (service != null && !TextUtils.isEmpty(service.serviceUrl)) {
                // The service URL gets a trailing '/' so that a tag or relative address is added
                // after it, not in place of its last part.
                return withSlash(service.serviceUrl);
            }
            return getServerUrl();
        }
    }

    /** The directory this bundle is unpacked into. */
    public File getBaseDir() {
        return new File(new File(App.getFilesDir(), "resources"), name);
    }

    /** Where the bundle's archive is unpacked: its base directory. */
    public File getDestination() {
        return getBaseDir();
    }

    /** The bundle's one file, for a bundle that is a single picture. */
    public File getFile() {
        // Dashes become underscores: "account-created" gives account_created.png.
        return new File(getBaseDir(), name.replace('-', '_') + ".png");
    }

    /** Whether the bundle must be on the device; a bundle that is not is a link. */
    public boolean isRequired() {
        return required;
    }

    /** Whether the bundle has been unpacked. */
    public boolean isDownloaded() {
        // list() gives null when the folder is missing, and an empty folder also counts as not
        // downloaded.
        String[] names = getDestination().list();
        return names != null && names.length > 0;
    }

    /**
     * The bundle's first listed address, a relative one taken against the service's URL (the
     * server's for no service); empty when the server listed none.
     */
    public String resolve(Service service) {
        // Only the first address is used here; the others are left to ResourceUrlDownloader.
        if (urls.isEmpty() || TextUtils.isEmpty(urls.get(0))) {
            return "";
        }
        // An absolute address is kept as is; a relative one is taken against the service URL,
        // which ends in '/'. An address URI cannot parse throws IllegalArgumentException.
        return URI.create(serviceUrls.getServiceUrl(service)).resolve(urls.get(0)).toString();
    }

    /** Lets the screens know the bundle's files changed. */
    public void notifyUpdated() {
        LocalBroadcastManager.getInstance(App).sendBroadcast(new Intent(ACTION_UPDATED).putExtra("name", name));
    }

    /**
     * Forgets the last listing: each required bundle is then looked for at the server's
     * resources/&lt;name&gt;.zip (and in the assets under that file name), a link has no address.
     */
    public static void useDefaultUrls() {
        // Locks on resources, like ResourceUrlDownloader, so a fetch never sees half-changed
        // addresses.
        synchronized (resources) {
            for (ResourceUrl resourceUrl : resources.values()) {
                resourceUrl.onlineVersion = null;
                // For "online-view-files" this gives the server URL followed by
                // resources/online-view-files.zip.
                resourceUrl.urls = resourceUrl.required
                        ? Collections.singletonList(getServerUrl() + "resources/" + resourceUrl.name + ".zip")
                        : Collections.<String>emptyList();
            }
        }
    }

    /**
     * Takes the server's listing of a bundle: its version and its addresses; those of a required
     * bundle are made absolute against the server's URL, those of a link are kept as listed.
     */
    public static void setListed(String name, String onlineVersion, List<String> addresses) {
        synchronized (resources) {
            ResourceUrl resourceUrl = resources.get(name);
            // Names that are not one of the bundles here are ignored.
            if (resourceUrl == null) {
                return;
            }
            List<String> list = new ArrayList<String>();
            for (String address : addresses) {
                // Addresses are trimmed; only a required bundle's are made absolute against the
                // server URL.
                list.add(resourceUrl.required ? URI.create(getServerUrl()).resolve(address.trim()).toString() : address.trim());
            }
            resourceUrl.onlineVersion = onlineVersion;
            // An empty listing keeps the previous addresses, but onlineVersion is replaced anyway.
            if (!list.isEmpty()) {
                resourceUrl.urls = list;
            }
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" &gt; "1.9"); a missing version is
     * lower than any other. Negative when a is older than b.
     */
    public static int compareVersions(String a, String b) {
        if (TextUtils.isEmpty(a) || TextUtils.isEmpty(b)) {
            // Only one empty gives 1 or -1 in its favour: ("", "1") is -1, ("1", "") is 1, two
            // empty versions are equal.
            return (TextUtils.isEmpty(a) ? 0 : 1) - (TextUtils.isEmpty(b) ? 0 : 1);
        }
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // A missing part counts as 0, so "1" equals "1.0", and "1.10" beats "1.9" as 10 > 9.
            long l = i < left.length ? parsePart(left[i]) : 0;
            long r = i < right.length ? parsePart(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parsePart(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            // A part that is not a number counts as 0, so "1.beta" equals "1.0".
            return 0;
        }
    }

    /** The back end's base URL, ending in '/': the "service_base_url" setting, else the resource. */
    public static String getServerUrl() {
        // Read on every call, so a changed "service_base_url" setting takes effect at once.
        return withSlash(App.getUserSettings().getPreferences().getString("service_base_url", App.getString(R.string.service_base_url)));
    }

    /**
     * The URL of an XML call: the given URL if there is one, else the service's URL, else the
     * server's base URL; then the tag.
     */
    public String buildRequestUrl(Service service, String url, String tag) {
        String base = url;
        // A given URL wins over the service's; the service's URL is looked at only when none is
        // given.
        if (TextUtils.isEmpty(base) && service != null) {
            base = service.serviceUrl;
        }
        if (TextUtils.isEmpty(base)) {
            base = getServerUrl();
        }
        return withSlash(base) + tag;
    }

    /** The URL of a JSON call of the service, carrying its online token as the query. */
    public String buildUrl(Service service, String onlineToken, String tag) {
        try {
            // The token is added after '?', so the tag must not carry a query of its own.
            return buildRequestUrl(service, null, tag) + "?token=" + URLEncoder.encode(onlineToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new AssertionError(e);
        }
    }

    private static String withSlash(String url) {
        // At most one '/' is added: "a" gives "a/", "a/" stays as it is.
        return url.endsWith("/") ? url : url + "/";
    }
}
