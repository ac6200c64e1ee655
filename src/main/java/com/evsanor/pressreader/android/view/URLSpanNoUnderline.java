package com.evsanor.pressreader.android.view;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link drawn without an underline, for links set in running text (sign-up and sign-in
 * prompts, terms of use).
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Set after the super call, which styles the link, so only the underline is dropped and
        // the link colour stays.
        ds.setUnderlineText(false);
    }

    /** Replaces each link of the text with one drawn without an underline; returns the text. */
    public static Spannable removeUnderline(Spannable text) {
        // The array is taken before the loop, so the spans put in are not visited again.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // The same range and flags, so the new span behaves like the one it replaces.
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
        return text;
    }
}
