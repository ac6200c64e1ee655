package com.evsanor.pressreader.android.core.utils;

import java.util.Collection;

/**
 * Helpers for the string sets the screens keep, such as the keys of their tips.
 */
public final class SetUtils {

    private SetUtils() {
    }

    /**
     * Adds every value of the array to the set; values already present stay once in a set.
     */
    public static <T> void addAll(Collection<T> set, T[] values) {
        // A null array throws NullPointerException. Duplicates are handled by the collection's own
        // rules.
        for (T value : values) {
            set.add(value);
        }
    }
}
