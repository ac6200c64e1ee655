package com.evsanor.pressreader.android.social;

import com.google.gson.JsonElement;

import rx.f_2;

/**
 * Turns the server reply into exactly one onSuccess or onFailure call.
 */
final class AuthKeyCallback extends f_2
{
    final SocialAuthProvider.AuthCallback callback;

    AuthKeyCallback(SocialAuthProvider.AuthCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public final void a(Object response)
    {
        JsonElement jsonResponse = (JsonElement) response;
        boolean failed = true;
        if (jsonResponse != null)
        {
            JsonElement authKeyElement = jsonResponse.getAsJsonObject().get("authKey");
            // A JSON-null authKey counts as failure.
            if (!authKeyElement.isJsonNull())
            {
                failed = false;
                callback.onSuccess(authKeyElement.getAsString());
            }
        }

        if (failed)
        {
            callback.onFailure();
        }
    }

    @Override
    public final void l_()
    {
        SplashWaitDialog.b();
    }

    @Override
    public final void a(Throwable throwable)
    {
        // A request error also ends in onFailure.
        callback.onFailure();
    }
}
