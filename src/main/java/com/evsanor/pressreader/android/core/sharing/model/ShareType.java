package com.evsanor.pressreader.android.core.sharing.model;

import java.util.Locale;

/**
 * Where an article is shared to. The popups page names them in its commands ("share.facebook")
 * and in its share calls; General leaves the choice to the user.
 */
public enum ShareType {
    General, Facebook, Twitter, Email, Instapaper, Evernote, OneNote;

    /** The type the page names, in any case; null for an unknown or missing name. */
    public static ShareType tryParse(String name) {
        if (name == null) {
            return null;
        }
        // " Facebook ", "FACEBOOK" and "facebook" all match. Locale.US keeps lowercasing the same
        // under every device language, such as Turkish dotless i.
        String value = name.trim().toLowerCase(Locale.US);
        for (ShareType type : values()) {
            if (type.name().toLowerCase(Locale.US).equals(value)) {
                return type;
            }
        }
        return null;
    }
}
