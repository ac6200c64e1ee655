/*
 * Each of the five XML special characters becomes its entity reference and every other char is
 * copied as is, so the result can sit between tags of a hand-built request.
 */
package com.evsanor.pressreader.android.core;

/**
 * Escapes text for the body of an XML request element.
 */
public final class XmlEscaper {

    public static String escape(String value) {
        // A null value yields an empty string instead of failing.
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
