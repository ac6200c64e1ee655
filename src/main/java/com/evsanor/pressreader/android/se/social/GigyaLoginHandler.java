package com.evsanor.pressreader.android.se.social;

import android.os.Handler;

import com.gigya.socialize.GSObject;

/**
 * Takes a user Gigya signed in and registers the device for the user by the user's Gigya UID;
 * the sign-in screen hears the outcome on its handler (see TicketSignIn).
 */
public final class GigyaLoginHandler {
    private final Handler handler;

    public GigyaLoginHandler(Handler handler) {
        this.handler = handler;
    }

    public void onLogin(String provider, GSObject user, Object context) {
        // A null user gives a null key. register() turns that into an authorization error without
        // calling the back end.
        TicketSignIn.register(handler, user != null ? user.getString("UID") : null);
    }
}
