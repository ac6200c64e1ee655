package com.evsanor.pressreader.android.navigation;

/**
 * The places of the app a screen can send the user to by name, without knowing the activity
 * that shows them (ReaderIntents.getScreenIntent makes the intent).
 */
public final class Navigation {

    public enum Screen {
        /** The signed-in user's profile: the account of the current service. */
        Profile
    }

    /**
     * Not made; the class only holds Screen.
     */
    private Navigation() {
    }
}
