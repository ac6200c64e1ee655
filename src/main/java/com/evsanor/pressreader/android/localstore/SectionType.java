package com.evsanor.pressreader.android.localstore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The rows the store's hub can show, as the configuration names them (Configuration.sections). */
public enum SectionType {
    FEATURED, FILTER_BUTTONS, ALL_PUBLICATIONS, DOWNLOADED, PURCHASE_ADVICE, FAVORITES, RECENTLY,
    FREE_MAGAZINES, FREE_NEWSPAPERS, LINKED_SERVICE;

    /** The rows named, in order; unknown names are left out. */
    public static List<SectionType> parseSections(String[] names) {
        List<SectionType> sections = new ArrayList<>();
        // No names give an empty list, not null.
        if (names == null) {
            return sections;
        }
        for (String name : names) {
            try {
                // Spaces and case are ignored; Locale.US keeps the upper-casing from depending on
                // the device's language.
                sections.add(valueOf(name.trim().toUpperCase(Locale.US)));
            } catch (IllegalArgumentException e) {
                // A row this version doesn't know.
            }
        }
        return sections;
    }
}
