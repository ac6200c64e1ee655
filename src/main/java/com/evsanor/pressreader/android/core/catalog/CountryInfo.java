package com.evsanor.pressreader.android.core.catalog;

import java.util.Locale;

/**
 * A country publications come from: its ISO 3166 code (upper case) and the name shown for it.
 */
public class CountryInfo {
    public String isoCode;
    public String name;

    public CountryInfo(String isoCode, String name) {
        this.isoCode = isoCode;
        this.name = name;
    }

    /**
     * The country with the two-letter code, named as the device names it; null when the code is
     * not a country's.
     */
    public static CountryInfo findByCode(String code) {
        if (code == null) {
            return null;
        }
        // Trimmed and upper-cased with Locale.US so that the match doesn't depend on the device's
        // locale: " ca" becomes "CA".
        String isoCode = code.trim().toUpperCase(Locale.US);
        for (String country : Locale.getISOCountries()) {
            if (country.equals(isoCode)) {
                // The name is in the device's current language, so the same code can be named
                // differently on another device.
                return new CountryInfo(isoCode, new Locale("", isoCode).getDisplayCountry());
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CountryInfo && isoCode != null && isoCode.equals(((CountryInfo) o).isoCode);
    }

    @Override
    public int hashCode() {
        return isoCode == null ? 0 : isoCode.hashCode();
    }

    @Override
    public String toString() {
        return isoCode;
    }
}
