package com.evsanor.pressreader.android.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;

import java.util.UUID;

/**
 * What the app and the device are: app version, OS and device model, and the device's own
 * account with the back end (device id, user name, password, client number, default service).
 * The device id and password are made once and kept in the app's preferences.
 */
public class AppInfo {
    /** Sends of one registration, the limit ServiceRegistrar's retry loop counts to. */
    public static final int MAX_ATTEMPTS = 5;
    /** Wait before the next send, times the attempt number. */
    private static final long RETRY_DELAY_MS = 2000;
    /** A pause longer than this since the last retry starts a new series of attempts. */
    private static final long SERIES_GAP_MS = 60000;

    public final String appVersion;
    public final String osVersion = Build.VERSION.RELEASE;
    public final String deviceModel = Build.MODEL;
    public final String manufacturer = Build.MANUFACTURER;
    /** The name this device goes by in a user's account, offered when the user signs in. */
    public final String clientName = Build.MODEL;
    public final String deviceId;
    /** The service a device registers with when no other is named. */
    public final String defaultServiceName;

    private final int versionCode;
    private final String password;
    private final String clientNumber;
    private int attempt;
    private long lastAttemptTime;

    public AppInfo(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // With no package info the build number is 0.
        versionCode = info != null ? info.versionCode : 0;
        // Without a version name the version is the build number as text, e.g. "210".
        appVersion = info != null && info.versionName != null ? info.versionName : String.valueOf(versionCode);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Made once, then read back on every later start, so the device keeps the same account
        // with the back end.
        deviceId = stored(preferences, "device_id");
        password = stored(preferences, "device_password");
        defaultServiceName = context.getString(R.string.default_service_name);
        clientNumber = context.getString(R.string.client_number);
    }

    /** The value saved under key, made and saved first as a random UUID if there is none. */
    private static String stored(SharedPreferences preferences, String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString(key, value).apply();
        }
        return value;
    }

    /** The device account's user name: the device id. */
    public String getUserName() {
        return deviceId;
    }

    public String getPassword() {
        return password;
    }

    /** Tells the back end which client app this is. */
    public String getClientNumber() {
        return clientNumber;
    }

    /** The version as shown to the user, with the build number: "2.1 (210)". */
    public String getDisplayVersion() {
        return appVersion + " (" + versionCode + ")";
    }

    /**
     * Called when the server answers a registration with "not ready yet": waits a little longer
     * each time and returns the number of the attempt about to be made. Offline, or after
     * MAX_ATTEMPTS, it returns MAX_ATTEMPTS at once, so the caller stops.
     */
    public synchronized int nextAttempt(PressReaderApp app) {
        long now = SystemClock.elapsedRealtime();
        // elapsedRealtime keeps counting in deep sleep and ignores clock changes; more than 60 s
        // since the last retry starts a new series.
        if (now - lastAttemptTime > SERIES_GAP_MS) {
            attempt = 0;
        }
        attempt++;
        // The fifth call in a series returns MAX_ATTEMPTS without waiting, so at most four waits
        // are made. Resetting here lets the next call start a new series.
        if (attempt >= MAX_ATTEMPTS || !isOnline(app)) {
            attempt = 0;
            lastAttemptTime = 0;
            return MAX_ATTEMPTS;
        }
        try {
            // Waits 2, 4, 6 and 8 s, 20 s in all. It blocks the calling thread, and being
            // synchronized, any other caller as well.
            Thread.sleep(RETRY_DELAY_MS * attempt);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
            attempt = 0;
            return MAX_ATTEMPTS;
        }
        // Taken after the wait, so the 60 s gap counts from the end of this retry.
        lastAttemptTime = SystemClock.elapsedRealtime();
        return attempt;
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
