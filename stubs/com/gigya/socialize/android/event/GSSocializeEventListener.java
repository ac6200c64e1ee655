/*
 * Stand-in for Gigya's GSSocializeEventListener (Gigya, a sign-in service, can't be had): hears
 * that a user signed in or out through a plugin, or linked or unlinked a network.
 */
package com.gigya.socialize.android.event;

import com.gigya.socialize.GSObject;

public interface GSSocializeEventListener {
    void onLogin(String provider, GSObject user, Object context);

    void onLogout(Object context);

    void onConnectionAdded(String provider, GSObject user, Object context);

    void onConnectionRemoved(String provider, Object context);
}
