/*
 * Turns a server JSON reply into an AuthCallback result: onNext reports success with the authKey
 * string or failure otherwise, onError reports failure, and onCompleted dismisses the
 * SplashWaitDialog.
 */
package com.evsanor.pressreader.android.social;

import com.google.gson.JsonElement;

import rx.Subscriber;

final class AuthKeyCallback extends Subscriber
{
    final SocialAuthProvider.AuthCallback callback;

    AuthKeyCallback(SocialAuthProvider.AuthCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public final void onNext(Object response)
    {
        // The cast expects the observable to emit Gson JsonElement values, and a non-null reply
        // must be a JSON object because getAsJsonObject is called on it.
        JsonElement jsonResponse = (JsonElement) response;
        boolean failed = true;
        if (jsonResponse != null)
        {
            JsonElement authKeyElement = jsonResponse.getAsJsonObject().get("authKey");
            // A missing or JSON-null authKey counts as failure.
            if (authKeyElement != null && !authKeyElement.isJsonNull())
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
    public final void onCompleted()
    {
        SplashWaitDialog.dismiss();
    }

    @Override
    public final void onError(Throwable throwable)
    {
        callback.onFailure();
    }
}
