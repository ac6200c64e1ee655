package com.evsanor.pressreader.android;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.WindowCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.evsanor.pressreader.android.core.analytics.report.reading.ReadingMapReport;
import com.evsanor.pressreader.android.core.analytics.report.reading.ReportSource;
import com.evsanor.pressreader.android.core.preferences.UserSettings;
import com.evsanor.pressreader.android.view.ListOptions;
import com.evsanor.pressreader.android.view.MenuEntry;
import com.evsanor.pressreader.android.view.ThemedActivity;

import java.util.Hashtable;
import java.util.List;

/**
 * The base of the app's activities. It applies the app theme to activities marked
 * {@link ThemedActivity}, asks for runtime permissions, sizes dialog-like windows, and carries
 * what reading screens share: full-screen bars, the reading report, the settings menu entries and
 * the postponed sleep (the screen stays on for the chosen minutes after the last action).
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Request code that ties the system's permission answer back to this class in
     * onRequestPermissionsResult; other request codes pass through untouched.
     */
    private static final int PERMISSIONS_REQUEST = 101;

    /** The report of what is being read now, or null; sent by sendReport(). */
    protected ReadingMapReport report;
    /** When the current report started, in ms. */
    protected long reportStartTime;
    /** The time of the user's last action, in ms; the screen may sleep only after the timeout. */
    protected long lastActionTime = System.currentTimeMillis();

    /**
     * Kept even when there is no action bar, so restoreUiState() can apply the last requested
     * state once a bar exists.
     */
    private boolean barsVisible = true;
    /**
     * Bound to the main looper, so allowSleep always changes the window flags on the UI thread,
     * whichever thread posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable allowSleep = new Runnable() {
        @Override
        public void run() {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before the window is created in super.onCreate.
        if (getClass().isAnnotationPresent(ThemedActivity.class)) {
            setTheme(R.style.Theme_Pressreader);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        postponeSleep();
    }

    @Override
    protected void onPause() {
        // A paused screen must not hold the screen on, so the pending release is dropped and the
        // flag is cleared now. onResume schedules it again from lastActionTime.
        handler.removeCallbacks(allowSleep);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The report is sent before super.onDestroy, while the subclass's getReportSource() can
        // still answer.
        sendReport();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key restarts the sleep countdown from now.
        lastActionTime = System.currentTimeMillis();
        postponeSleep();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The content is laid out once the window has focus, so it can be measured here.
        if (hasFocus) {
            adjustWindowHeight(getWindow().getAttributes(), getResources().getDisplayMetrics());
        }
    }

    /**
     * Sizes a window that is smaller than the screen to its laid-out content, by setting
     * params.height and applying it with getWindow().setAttributes. A full-screen activity keeps
     * its window, so this does nothing here.
     */
    public void adjustWindowHeight(WindowManager.LayoutParams params, DisplayMetrics metrics) {
    }

    /** Makes the layout's toolbar the action bar; the theme must then have no window action bar. */
    protected void setupToolbar(Toolbar toolbar) {
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Asks for the permissions not granted yet and reports the outcome to onPermissionsResult.
     * When any is missing all are asked again, so the result always holds every one of them.
     */
    protected void requestAppPermissions(String[] permissions) {
        // Filled only while every permission is already granted. The map reaches
        // onPermissionsResult only when none is missing.
        Hashtable<String, Integer> results = new Hashtable<String, Integer>();
        for (String permission : permissions) {
            int state = ContextCompat.checkSelfPermission(this, permission);
            if (state != PackageManager.PERMISSION_GRANTED) {
                // The whole array is asked for, not only the missing permission, and the loop
                // stops at the first one missing.
                ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST);
                return;
            }
            results.put(permission, state);
        }
        onPermissionsResult(results);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            // An interrupted request comes back with no permissions at all.
            Hashtable<String, Integer> results = new Hashtable<String, Integer>();
            // Bounded by both arrays, so a cancelled request with empty arrays gives an empty map
            // rather than an exception.
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                results.put(permissions[i], grantResults[i]);
            }
            onPermissionsResult(results);
        }
    }

    /** Each permission asked for, mapped to PackageManager.PERMISSION_GRANTED or _DENIED. */
    protected void onPermissionsResult(Hashtable<String, Integer> results) {
    }

    /**
     * Called by a reading screen after super.onCreate and before setContentView. In full screen
     * the action bar is laid over the content, so showing and hiding it does not move the page.
     */
    protected void initActivity() {
        if (isFullScreenSupported() && PressReaderApp.App.getUserSettings().isFullScreen()) {
            // A window feature must be requested before any content is set, which is why this runs
            // before setContentView.
            supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        }
        reportStartTime = System.currentTimeMillis();
        // The sleep countdown restarts together with the report.
        lastActionTime = reportStartTime;
    }

    /** Whether the screen follows the full-screen setting. */
    protected boolean isFullScreenSupported() {
        return false;
    }

    /** The part of the content that the bars cover, in full screen or not; none by default. */
    protected Rect getContentInsets(boolean isFullScreen) {
        return new Rect();
    }

    /** Shows or hides the action bar; restoreUiState() shows it as it was last set. */
    public void setBarsVisible(boolean show) {
        barsVisible = show;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (show) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /** Puts the bars back as they were, for example after the screen comes back. */
    protected void restoreUiState() {
        setBarsVisible(barsVisible);
    }

    /** Adds the settings that every reading screen has: how long the screen stays on. */
    protected void addSettingsItems(final ListOptions options, List<MenuEntry> list) {
        final UserSettings settings = PressReaderApp.App.getUserSettings();
        MenuEntry entry = new MenuEntry(0, getString(R.string.postpone_sleep), null, false, new MenuEntry.MenuClickListener() {
            @Override
            public void onClick(MenuEntry item, int position) {
                options.dismiss();
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(R.string.postpone_sleep)
                        .setSingleChoiceItems(settings.getSleepTimeoutLabels(), settings.getSleepTimeoutIndex(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which is a position in the labels list, so the labels and
                                // SLEEP_TIMEOUTS must have the same length and order.
                                settings.setSleepTimeout(UserSettings.SLEEP_TIMEOUTS[which]);
                                postponeSleep();
                            }
                        })
                        .show();
            }
        });
        // Shows the current choice beside the entry. The stored index must be within the labels
        // list.
        entry.valueText = settings.getSleepTimeoutLabels()[settings.getSleepTimeoutIndex()].toString();
        list.add(entry);
    }

    /** Adds what is on the screen now to the report; nothing by default. */
    protected void updateReport() {
    }

    /** What the screen's reports are about; null when the screen sends none. */
    protected ReportSource getReportSource() {
        return null;
    }

    /** Sends the current report with the time since it started, and drops it. */
    protected void sendReport() {
        ReportSource source = getReportSource();
        if (report != null && source != null) {
            report.send(source, System.currentTimeMillis() - reportStartTime);
        }
        // Dropped even when no source exists, so a report is never sent twice.
        report = null;
    }

    /**
     * Keeps the screen on until the sleep timeout has passed since the last action. With the
     * timeout off the screen sleeps as the system decides.
     */
    private void postponeSleep() {
        // At most one release is ever queued.
        handler.removeCallbacks(allowSleep);
        int minutes = UserSettings.SLEEP_TIMEOUTS[PressReaderApp.App.getUserSettings().getSleepTimeoutIndex()];
        // The long multiplier keeps the arithmetic in long. Example: 5 minutes with the last
        // action 120000 ms ago gives 300000 - 120000 = 180000 ms left.
        long left = lastActionTime + minutes * 60000L - System.currentTimeMillis();
        if (minutes > 0 && left > 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            handler.postDelayed(allowSleep, left);
        } else {
            // A timeout of 0, or one that has already run out, releases the screen at once.
            allowSleep.run();
        }
    }
}
