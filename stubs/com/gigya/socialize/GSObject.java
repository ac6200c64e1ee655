/*
 * Stand-in for Gigya's GSObject (Gigya, a sign-in service, can't be had): named values, which
 * the app sends to Gigya and Gigya hands back (such as the signed-in user's UID).
 */
package com.gigya.socialize;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class GSObject {
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    /** The value's text, or null when there is none. */
    public String getString(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    public String toJsonString() {
        return new JSONObject(values).toString();
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
