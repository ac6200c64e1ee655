package com.evsanor.pressreader.android.core.model;

/**
 * One piece of an article's text that stands apart: its title, subtitle or author, or the
 * caption or credit of a picture.
 */
public class TextItem {
    public String text;

    public TextItem(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Gives the text alone, which is null when the item has none.
        return text;
    }
}
