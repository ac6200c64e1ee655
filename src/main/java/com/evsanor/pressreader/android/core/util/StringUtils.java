package com.evsanor.pressreader.android.core.util;

import android.text.TextUtils;

import com.evsanor.pressreader.android.PressReaderApp;

/**
 * String utility methods.
 */
public final class StringUtils {

    /**
     * Parse String to integer value.
     *
     * @param value String to parse
     * @param defaultValue Value returns when the parsing fail
     */
    public static int parseIntOr(String value, int defaultValue) {
        // A null value also falls back, because parseInt throws NumberFormatException for it.
        int result = defaultValue;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException ignore) {

        }
        return result;
    }

    /**
     * Parse String to double value.
     *
     * @param value String to parse
     * @return Returns -1 when the parsing fail
     */
    public static double parseDoubleOr(String value) {
        // -1 is also a valid parse result, so callers cannot tell it from a failure. Surrounding
        // whitespace, "NaN" and "1e3" are accepted.
        double result = -1;
        try {
            result = Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException ignore) {

        }
        return result;
    }

    /**
     * Parse String to boolean value.
     *
     * @param value String to parse
     */
    public static boolean parseBool(String value) {
        // Only "true", ignoring case, gives true.
        return !TextUtils.isEmpty(value) && Boolean.parseBoolean(value);
    }

    /**
     * Compare two Strings. It returns <code>true</code> when both Strings are
     * empty or both equals.
     *
     * @param x Input string to compare
     * @param y Input string to compare
     * @return Returns <code>true</code> when both Strings are empty or both equals
     * otherwise returns <code>false</code>
     */
    public static boolean isEqualOrBothEmpty(String x, String y) {
        // null and "" count as equal to each other. Whitespace-only strings are not empty.
        return TextUtils.isEmpty(x) && TextUtils.isEmpty(y) ||
            !TextUtils.isEmpty(x) && x.equals(y);
    }

    /**
     * Checks whether the given String is null or empty after trimming.
     *
     * @param value The input String to check.
     * @return <code>true</code> if the given String is blank, false otherwise.
     */
    public static boolean isBlank(String value) {
        // trim removes every character up to ' ', not only spaces.
        return value == null || value.trim().equals("");
    }

    /**
     * Gets the identifier of the resource based on the given name and type
     * of the resource.
     *
     * @param type Type of resource, such as "layout", "string", or "drawable"
     * @param name The name of the desired resource
     * @return Identifier of the resource if found, 0 otherwise
     */
    public static int getResourceId(String type, String name) {
        final PressReaderApp App = PressReaderApp.App;
        // Requires PressReaderApp.App to be set. An unknown name returns 0.
        return App.getResources().getIdentifier(name, type, App.getPackageName());
    }

    /**
     * Check that specified value is in array of integers.
     *
     * @param value Value to find in array
     * @param options Possible options in array
     * @return Returns <code>true</code> if the <code>value</code> is present in
     * <code>options</code> array, otherwise returns <code>false</code>
     */
    public static boolean containsInt(int value, int... options) {
        // An empty options list always gives false.
        for (int option : options) {
            if (option == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the resource identifier associated with these resource type and name.
     *
     * @param type  type of resource, such as "layout", "string", or "drawable"
     * @param name  The name of the desired resource
     * @return Identifier of the resource if found, 0 otherwise
     */
    public static int getResourceIdByName(String type, String name) {
        final PressReaderApp App = PressReaderApp.App;
        // Behaves the same as getResourceId.
        return App.getResources().getIdentifier(name, type, App.getPackageName());
    }
}
