package com.evsanor.pressreader.android.core.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

import com.evsanor.pressreader.android.PressReaderApp;

/**
 * The screen the app runs on: its density and size class, tablet or phone, and the heights of
 * the system bars. Layouts use it to pick tablet or phone variants and to turn dp into pixels.
 */
public final class DisplayUtils {

    /** Pixels per dp: 1 on a medium-density screen, 2 on an xhdpi one. */
    public static final float density;

    /**
     * The screen's size class, a Configuration.SCREENLAYOUT_SIZE_ value: 1 small, 2 normal,
     * 3 large (7" tablets), 4 xlarge (10" tablets).
     */
    public static final int screenSize;

    static {
        // Read once at class load, so a later configuration change does not update density or
        // screenSize.
        Resources resources = getResources();
        density = resources.getDisplayMetrics().density;
        // The mask keeps only the size bits. For example, 0x13 & 0x0F = 3, which is large.
        screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    private DisplayUtils() {
    }

    /**
     * Whether the screen is a tablet's: large or bigger.
     */
    public static boolean isTablet() {
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int dpToPx(int dp) {
        // For example, 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which rounds to 5.
        return Math.round(dp * density);
    }

    /**
     * The screen's size in pixels, without the parts the system bars take.
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getStatusBarHeight() {
        return getSystemDimension("status_bar_height");
    }

    /**
     * The height of the on-screen navigation bar; 0 on devices with hardware keys instead.
     */
    public static int getNavigationBarHeight() {
        Resources resources = getResources();
        // Not every device defines this flag. Without it (id 0), or when it is true, the bar's
        // height is looked up.
        int shown = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (shown != 0 && !resources.getBoolean(shown)) {
            return 0;
        }
        return getSystemDimension("navigation_bar_height");
    }

    private static int getSystemDimension(String name) {
        Resources resources = getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        // 0 when the system defines no such dimension.
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private static Resources getResources() {
        // Falls back to the system's resources while PressReaderApp.App is not set.
        return PressReaderApp.App != null ? PressReaderApp.App.getResources() : Resources.getSystem();
    }
}
