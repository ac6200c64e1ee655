package com.evsanor.pressreader.android.se.social;

import android.os.Handler;

import com.janrain.android.engage.JREngageDelegate;

/**
 * Hears the end of a Janrain sign-in: a signed-in user is registered by the token Janrain gave
 * (see TicketSignIn); a cancelled sign-in leaves the sign-in screen as it is.
 */
public final class JanrainAuthDelegate implements JREngageDelegate {
    private final Handler handler;

    public JanrainAuthDelegate(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onSignedIn(String provider, String token) {
        // Registered the same way as a Gigya UID.
        TicketSignIn.register(handler, token);
    }

    @Override
    public void onCancelled() {
    }
}
