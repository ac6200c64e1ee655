package com.evsanor.pressreader.android.tooltips;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * First-run tips of a screen: a layout of ToolTipViews shown over the whole window until the
 * user taps it. Each tip has a key; once seen, a tip is not shown again (the keys are kept in the
 * "tips" preferences, which UserSettings.resetTips() clears).
 * <p>
 * Before showing, prepare() puts the keys of the tips that apply now into hiddenTips; the keys
 * already seen are then taken out, and when some are left and canShow() agrees, setupView() fills
 * the layout (showing the tips whose keys are in hiddenTips) and the layout is shown.
 */
public class ToolTipController {
    /**
     * One boolean per tip key, true once the tip has been seen.
     */
    private static final String PREFERENCES = "tips";

    /** The keys of the tips to show this time. */
    protected final Set<String> hiddenTips = new HashSet<>();
    /** The same set, under the name the hot-spot map's and the side menu's tips use. */
    protected final Set<String> tips = hiddenTips;
    /** The window the tips are shown in. */
    public final PopupWindow popup;

    private final Activity host;
    private final View content;
    /**
     * The main looper, so the tips show on the UI thread whichever thread calls showDelayed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean dismissed;
    private boolean released;
    /**
     * The keys shown in the current popup. They are copied because hiddenTips is refilled at the
     * next show.
     */
    private final Set<String> shown = new HashSet<>();

    private final Runnable showTask = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    public ToolTipController(Activity activity, View content) {
        this.host = activity;
        this.content = content;
        // The tips cover the whole window and take no focus.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        // On older Android a PopupWindow needs a background for outside touches to reach it.
        // Partly transparent black dims the screen.
        popup.setBackgroundDrawable(new ColorDrawable(0x66000000));
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only lifting the finger dismisses. Returning true keeps every touch from the
                // screen under the tips.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    userDismiss();
                }
                return true;
            }
        });
        // Runs from the constructor, before a subclass's own fields are set, so an override must
        // not rely on them.
        init();
    }

    /** The controller is made; a screen may plan its first showing here. */
    protected void init() {
    }

    /** Puts the keys of the tips that apply now into hiddenTips; none by default. */
    protected void prepare() {
    }

    /** Fills the tips' layout: texts, which tips show, where they point. */
    protected void setupView(View content) {
    }

    /** The user dismissed the tips. */
    protected void onDismiss() {
    }

    /** Whether the tips must wait: by default, while they can't show. */
    public boolean shouldWait() {
        return !canShow();
    }

    /** Whether the tips were asked for and show without waiting for the screen; not by default. */
    protected boolean isForced() {
        return false;
    }

    /** Whether the tips may show now: the screen is up and no tip of this screen is showing. */
    public boolean canShow() {
        // With no window token the window is not attached yet, and showAtLocation would fail.
        return !released && !host.isFinishing() && host.getWindow() != null
                && host.getWindow().getDecorView().getWindowToken() != null && !popup.isShowing();
    }

    /** Shows the tips that apply after the delay, in ms, unless released before. */
    public void showDelayed(long delay) {
        if (released) {
            return;
        }
        // Only one show is pending: a newer call replaces the earlier delay.
        handler.removeCallbacks(showTask);
        handler.postDelayed(showTask, delay);
    }

    private void show() {
        // Tips already up are kept as they are.
        if (released || popup.isShowing()) {
            return;
        }
        // Cleared so keys from an earlier showing don't carry over.
        hiddenTips.clear();
        prepare();
        SharedPreferences seen = host.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        for (Iterator<String> keys = hiddenTips.iterator(); keys.hasNext(); ) {
            // A key never stored counts as not seen.
            if (seen.getBoolean(keys.next(), false)) {
                keys.remove();
            }
        }
        // Nothing new, or the screen not ready: nothing shows, and show() does not retry, so a
        // caller must ask again.
        if (hiddenTips.isEmpty() || shouldWait()) {
            return;
        }
        setupView(content);
        shown.clear();
        shown.addAll(hiddenTips);
        popup.showAtLocation(host.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }

    private void userDismiss() {
        SharedPreferences.Editor editor = host.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        // Only the tips shown are marked seen, written asynchronously.
        for (String key : shown) {
            editor.putBoolean(key, true);
        }
        editor.apply();
        // Set before onDismiss, so isDismissed is already true there.
        dismissed = true;
        dismiss();
        onDismiss();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /** Whether the user dismissed the tips. */
    public boolean isDismissed() {
        return dismissed;
    }

    /** Hides the tips; they may show again. */
    public void dismiss() {
        // A dismiss also cancels a show still waiting for its delay.
        handler.removeCallbacks(showTask);
        if (popup.isShowing()) {
            popup.dismiss();
        }
    }

    /** Hides the tips for good: the screen is going away. */
    public void release() {
        dismiss();
        // From here on showDelayed does nothing and canShow is false; nothing undoes it.
        released = true;
    }
}
