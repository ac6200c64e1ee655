package com.evsanor.pressreader.android.social;

/**
 * The wait dialog of a social sign-in while the network's token is exchanged for the server's key.
 * The app only ever hides it (when the exchange ends) and shows none, so there is nothing to hide.
 */
final class SplashWaitDialog {

    /**
     * No instances; the class only holds dismiss().
     */
    private SplashWaitDialog() {
    }

    /** Hides the wait dialog, if one is shown. */
    static void dismiss() {
    }
}
