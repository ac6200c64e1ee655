package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import java.util.Locale;

/**
 * A language publications are written in: its ISO 639 code and the name shown for it. A language
 * made with no name takes the name the device knows for the code.
 */
public class Language {
    public String name;
    public String isoCode;

    public Language(String name, String isoCode) {
        // Never null and always lower case, so equals and hashCode can use it directly; "EN" and
        // "en" are one language.
        this.isoCode = isoCode == null ? "" : isoCode.toLowerCase(Locale.US);
        // An empty code gives an empty name, and a code the device doesn't know is used as its own
        // name.
        this.name = TextUtils.isEmpty(name) ? displayName(this.isoCode) : name;
    }

    /**
     * The code the article pages take for the device's language: Java's old codes for Hebrew,
     * Indonesian and Yiddish are given as their current ISO 639 codes.
     */
    public static String toUiLanguage(String language) {
        if (language == null) {
            // With no language, the pages get English.
            return "en";
        }
        // Example: "IW" becomes "he", and "FR" becomes "fr".
        String code = language.toLowerCase(Locale.US);
        switch (code) {
            case "iw":
                return "he";
            case "in":
                return "id";
            case "ji":
                return "yi";
            default:
                return code;
        }
    }

    private static String displayName(String isoCode) {
        if (isoCode.isEmpty()) {
            return "";
        }
        String name = new Locale(isoCode).getDisplayLanguage();
        return TextUtils.isEmpty(name) ? isoCode : name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Language && isoCode.equals(((Language) o).isoCode);
    }

    @Override
    public int hashCode() {
        return isoCode.hashCode();
    }

    @Override
    public String toString() {
        return isoCode;
    }
}
