/*
 * Stand-in for Janrain's delegate (Janrain Engage, a sign-in service, can't be had): hears how a
 * sign-in with JREngage ended.
 */
package com.janrain.android.engage;

public interface JREngageDelegate {
    /** The user signed in with the network; the token is what the back end takes. */
    void onSignedIn(String provider, String token);

    /** The user closed the sign-in. */
    void onCancelled();
}
