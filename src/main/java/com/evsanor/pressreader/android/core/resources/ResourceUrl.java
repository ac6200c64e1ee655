package com.evsanor.pressreader.android.core.resources;

import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import static com.evsanor.pressreader.android.PressReaderApp.App;

/**
 * A resource bundle of the app (unpacked under the app's files) and the addresses of the back
 * end: the server's base URL is the string resource service_base_url; a registered service has
 * its own service URL. A call goes to &lt;service URL or base URL&gt;&lt;tag&gt;.
 */
public final class ResourceUrl {

    /** The bundle with the web views' pages, styles and scripts (popups.html, signalrproxy.html). */
    public static final ResourceUrl instance = new ResourceUrl("online-view-files");

    public final String name;

    private ResourceUrl(String name) {
        this.name = name;
    }

    /** The directory this bundle is unpacked into. */
    public File getBaseDir() {
        return new File(new File(App.getFilesDir(), "resources"), name);
    }

    /** The back end's base URL, ending in '/': the "service_base_url" setting, else the resource. */
    public static String getServerUrl() {
        return withSlash(App.getUserSettings().getPreferences().getString("service_base_url", App.getString(R.string.service_base_url)));
    }

    /**
     * The URL of an XML call: the given URL if there is one, else the service's URL, else the
     * server's base URL; then the tag.
     */
    public String buildRequestUrl(Service service, String url, String tag) {
        String base = url;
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
            return buildRequestUrl(service, null, tag) + "?token=" + URLEncoder.encode(onlineToken, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static String withSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
