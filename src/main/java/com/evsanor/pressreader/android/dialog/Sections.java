package com.evsanor.pressreader.android.dialog;

/**
 * The sections of the news feed the side menu opens (ReaderIntents.getSectionIntent).
 */
public final class Sections {

    /**
     * Each constant names one feed section the side menu can open.
     */
    public enum Section {
        /** The top news of the feed. */
        TopNews,
        /** The articles the user bookmarked. */
        Bookmarks,
        /** The user's topics. */
        Monitors
    }

    private Sections() {
    }
}
