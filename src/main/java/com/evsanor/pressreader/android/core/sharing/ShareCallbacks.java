package com.evsanor.pressreader.android.core.sharing;

/**
 * Callbacks of the sharing flows.
 */
public final class ShareCallbacks {

    private ShareCallbacks() {
    }

    /** How a web authorization in a ShareAuthDialog ended. */
    public interface Listener {
        void onAuthorized();

        void onCancelled();

        void onError();
    }
}
