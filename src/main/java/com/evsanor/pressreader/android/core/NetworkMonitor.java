package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.evsanor.pressreader.android.PressReaderApp;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the device's network connection. It answers whether the app is online and what Wi-Fi
 * it is on, and tells its listeners, on the main thread, each time the connection changes.
 * PressReaderApp starts it with init().
 */
public final class NetworkMonitor {

    /**
     * Told on the main thread whenever the connection changes, with whether the app is online.
     */
    public interface NetworkConnectionListener {
        void onConnectionChanged(boolean online);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners while being told; the loop goes
     * over the list as it was when the loop began.
     */
    private static final List<NetworkConnectionListener> listeners = new CopyOnWriteArrayList<NetworkConnectionListener>();

    private static Context context;

    private NetworkMonitor() {
    }

    /**
     * Starts watching connectivity changes of the application; the listeners are told from then
     * on. Another application object (each test has its own) is watched in place of the first.
     */
    public static void init(Context context) {
        // Compared by identity: a repeated init with the same application registers nothing, so
        // listeners are not told twice per change.
        if (NetworkMonitor.context == context.getApplicationContext()) {
            return;
        }
        NetworkMonitor.context = context.getApplicationContext();
        NetworkMonitor.context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read once per broadcast, so every listener gets the same value.
                boolean online = isOnline();
                for (NetworkConnectionListener listener : listeners) {
                    listener.onConnectionChanged(online);
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns the listener, so a caller can create, add and keep it for removeListener in one
     * expression.
     */
    public static NetworkConnectionListener addListener(NetworkConnectionListener listener) {
        listeners.add(listener);
        return listener;
    }

    public static void removeListener(NetworkConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Whether a network connection is up; false before init().
     */
    public static boolean isOnline() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * Whether issues may be downloaded now: online, and either on an unmetered network such as
     * Wi-Fi or with data access (downloading over mobile data) allowed in the settings.
     */
    public static boolean isDownloadAllowed() {
        if (!isOnline()) {
            return false;
        }
        // context is set here, because isOnline() is false while context is null.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The data access setting only matters on a metered network such as mobile data.
        return !manager.isActiveNetworkMetered() || PressReaderApp.App.getUserSettings().isDataAccessEnabled();
    }

    /**
     * Names the network the device is on: the Wi-Fi's SSID, or the kind of network ("MOBILE")
     * for others; null when offline. A change of this value means the device changed networks.
     */
    public static String getNetworkId() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return null;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiInfo wifi = getWifiInfo();
            if (wifi != null && wifi.getSSID() != null) {
                return wifi.getSSID();
            }
        }
        // The fallback when the Wi-Fi details can't be read; for a Wi-Fi network this gives the
        // type name, not the SSID.
        return info.getTypeName();
    }

    /**
     * The MAC address (BSSID, "01:23:45:67:89:ab") of the Wi-Fi access point the device is
     * connected to; null when not on Wi-Fi or not allowed to read it.
     */
    public static String getMacAddress() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        }
        WifiInfo wifi = getWifiInfo();
        return wifi != null ? wifi.getBSSID() : null;
    }

    /**
     * The Wi-Fi access points found by the last scan; empty when there are none or the app may not
     * see them.
     */
    public static List<ScanResult> getScanResults() {
        WifiManager manager = getWifiManager();
        if (manager != null) {
            try {
                // Caught below, so a missing permission gives an empty list rather than a crash.
                List<ScanResult> results = manager.getScanResults();
                if (results != null) {
                    return results;
                }
            } catch (SecurityException e) {
                Logger.instance.log("NetworkMonitor", "No permission to read Wi-Fi scan results", e);
            }
        }
        return Collections.emptyList();
    }

    private static NetworkInfo getActiveNetwork() {
        // Before init() every query finds no network: offline, null IDs and no download.
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    private static WifiManager getWifiManager() {
        return context != null ? (WifiManager) context.getSystemService(Context.WIFI_SERVICE) : null;
    }

    private static WifiInfo getWifiInfo() {
        WifiManager manager = getWifiManager();
        if (manager == null) {
            return null;
        }
        try {
            return manager.getConnectionInfo();
        } catch (SecurityException e) {
            Logger.instance.log("NetworkMonitor", "No permission to read the Wi-Fi connection", e);
            return null;
        }
    }
}
