package com.evsanor.pressreader.android.view;

/**
 * A main screen that the side menu can open (the store, the library). When the menu is asked
 * for the screen it is on, it tells the screen instead of starting it again.
 */
public interface MainActivityContract {
    /** The menu opened this screen while it is showing: it goes back to its first page. */
    void onSameScreen();
}
