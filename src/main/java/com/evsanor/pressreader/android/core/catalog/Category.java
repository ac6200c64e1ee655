package com.evsanor.pressreader.android.core.catalog;

/**
 * A category of the catalog (news, business, sports...): the code the back end files
 * publications under, and the title shown for it.
 */
public class Category {
    public String code;
    public String title;

    public Category(String code, String title) {
        this.code = code;
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        // Codes match ignoring case; a null code matches no category.
        return o instanceof Category && code != null && code.equalsIgnoreCase(((Category) o).code);
    }

    @Override
    public int hashCode() {
        // Lower-cased so that codes equal ignoring case hash alike, as equals needs.
        return code == null ? 0 : code.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return code;
    }
}
