package com.evsanor.pressreader.android.core.model;

import android.graphics.RectF;

/**
 * A link drawn on a page: a phone number, an e-mail address, a web address or a page number,
 * told apart by type ("Phone", "Email", "Url", "Page").
 */
public class Link {
    /**
     * The kind of link: one of "Phone", "Email", "Url" or "Page".
     */
    public String type;
    /**
     * The number, address or page number as text; type says which it is.
     */
    public String value;
    /** Where the link is on its page, as fractions (0..1) of the page's width and height. */
    public final RectF bounds = new RectF();
}
