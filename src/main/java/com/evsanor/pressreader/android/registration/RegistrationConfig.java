package com.evsanor.pressreader.android.registration;

import android.content.res.XmlResourceParser;
import android.util.SparseArray;

import com.evsanor.pressreader.android.PressReaderApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Reads the fields of the registration forms from an XML resource (res/xml), one element a
 * field: &lt;field id="@id/..." name="..." type="..." required="true|false"/&gt;. type is one of
 * RegistrationField's TYPE_* and defaults to text.
 */
public final class RegistrationConfig {

    private RegistrationConfig() {
    }

    /** Puts a field for each element of the resource into fields, keyed by its view id. */
    public static void load(SparseArray<RegistrationField> fields, int xmlResId) {
        XmlResourceParser parser = PressReaderApp.App.getResources().getXml(xmlResId);
        try {
            // Only field start tags count; other events and elements are skipped.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"field".equals(parser.getName())) {
                    continue;
                }
                // An element without an id gets 0. Fields that share an id overwrite one another,
                // and the last one wins.
                int id = parser.getAttributeResourceValue(null, "id", 0);
                String type = parser.getAttributeValue(null, "type");
                fields.put(id, new RegistrationField(id, parser.getAttributeValue(null, "name"),
                        type != null ? type : RegistrationField.TYPE_TEXT,
                        parser.getAttributeBooleanValue(null, "required", false)));
            }
        } catch (XmlPullParserException | IOException e) {
            // Parse errors become unchecked, so callers need not handle them.
            throw new IllegalStateException("Bad registration config " + xmlResId, e);
        } finally {
            // The parser is closed even when parsing fails.
            parser.close();
        }
    }
}
