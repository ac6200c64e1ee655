package com.evsanor.pressreader.android.search.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * A search: the text looked for, with whatever else the advanced search form or a profile link of
 * the article pages adds (as JSON fields beside "text").
 */
public class SearchQuery {
    /**
     * All fields in one object, so toString gives them together.
     */
    private final JSONObject fields = new JSONObject();

    public SearchQuery() {
    }

    public SearchQuery(String text) {
        try {
            // Null text is stored as "". A string value with a fixed key can't make put fail, so
            // the exception is only wrapped.
            fields.put("text", text != null ? text : "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes every field of the JSON object the page sent; "query" stands for "text" too. */
    public void parse(JSONObject json) throws JSONException {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A key of the page's object replaces a field already held, "text" included.
            fields.put(key, json.get(key));
        }
        // "query" counts only when no "text" is held, from before or from the page:
        // {"query":"tax"} alone gives the text "tax".
        if (!fields.has("text") && json.has("query")) {
            fields.put("text", json.getString("query"));
        }
    }

    public String getText() {
        return fields.optString("text", "");
    }

    /** A field beside the text, or an empty string. */
    public String get(String name) {
        // A missing field gives ""; a non-string value comes back as its string form.
        return fields.optString(name, "");
    }

    /** The query as a JavaScript object literal, for the article pages. */
    @Override
    public String toString() {
        return fields.toString();
    }
}
