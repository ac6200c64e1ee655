/*
 * Contract for a social sign-in provider: an identity used for listing, signIn and share flows
 * that report through AuthCallback, and a hook for the host's activity results.
 */
package com.evsanor.pressreader.android.social;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.core.Service;

public interface SocialAuthProvider
{
    String getId();

    String getDisplayName();

    String getIconUrl();

    void signIn(final Activity activity, final Service service, final AuthCallback authCallback);

    void share(final Activity activity, final Service service, final AuthCallback authCallback);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    interface AuthCallback
    {
        /**
         * Receives the key the server issued or, for web providers, the key sent with the
         * authorization request.
         */
        void onSuccess(String authCode);
        void onFailure();
    }
}
