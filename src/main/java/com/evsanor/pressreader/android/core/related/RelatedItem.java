package com.evsanor.pressreader.android.core.related;

/**
 * A publication that a service relates to another one (LocalResourceChecker.getRelatedItems),
 * for the order page to suggest.
 */
public class RelatedItem {
    /**
     * Both fields stay null until set; nothing here checks them.
     */
    public String cid;
    public String title;
}
