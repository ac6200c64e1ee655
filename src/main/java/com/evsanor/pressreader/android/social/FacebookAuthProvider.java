/*
 * Signs in, or authorizes sharing, through the Facebook SDK and then exchanges the resulting
 * access token with the server through SocialAuthManager.authorizeToken. signIn and share each
 * initialize the SDK, register a fresh callback with LoginManager and start a login; signIn asks
 * for email read permission and share asks for publish permission. The login result only arrives
 * once the host passes its activity results to onActivityResult. On certain errors the provider
 * logs out and calls itself again to start over.
 */
package com.evsanor.pressreader.android.social;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.List;

public final class FacebookAuthProvider implements SocialAuthProvider
{
    /**
     * Replaced on every signIn or share call; it is null until the first call, and activity
     * results are ignored until then.
     */
    private CallbackManager callbackManager;

    @Override
    public final String getId()
    {
        return "facebook";
    }

    @Override
    public final String getDisplayName()
    {
        return "Facebook";
    }

    @Override
    public final String getIconUrl()
    {
        return null;
    }

    @Override
    public final void signIn(final Activity activity, final Service service, final AuthCallback callback)
    {
        FacebookSdk.sdkInitialize(activity);
        // SDK debug logging follows the app's debug user setting.
        FacebookSdk.setIsDebugEnabled(PressReaderApp.App.getUserSettings().isDebugEnabled());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback()
        {
            @Override
            public void onSuccess(Object result)
            {
                final LoginResult loginResult = (LoginResult) result;
                // The Facebook token is sent tagged AuthType.signup, and the server's reply
                // reaches the caller's callback.
                SocialAuthManager.authorizeToken(service, "facebook", loginResult.getAccessToken().getToken(), SocialAuthManager.AuthType.signup, callback);
            }

            @Override
            public void onCancel()
            {
            }

            @Override
            public void onError(FacebookException exception)
            {
                // An authorization error while a token is still cached leads to a log out and one
                // fresh attempt; logging out clears the current token, so a second such error
                // reports failure instead of retrying again.
                if (exception instanceof FacebookAuthorizationException && AccessToken.getCurrentAccessToken() != null)
                {
                    LoginManager.getInstance().logOut();
                    signIn(activity, service, callback);
                }
                else
                {
                    callback.onFailure();
                }
            }
        });

        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("email");

        LoginManager.getInstance().logInWithReadPermissions(activity, permissionNeeds);
    }

    @Override
    public final void share(final Activity activity, final Service service, final AuthCallback callback)
    {
        FacebookSdk.sdkInitialize(activity);
        FacebookSdk.setIsDebugEnabled(PressReaderApp.App.getUserSettings().isDebugEnabled());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback()
        {
            @Override
            public void onSuccess(Object result)
            {
                final LoginResult loginResult = (LoginResult) result;
                // This is the same exchange as in signIn, but tagged AuthType.sharing.
                SocialAuthManager.authorizeToken(service, "facebook", loginResult.getAccessToken().getToken(), SocialAuthManager.AuthType.sharing, callback);
            }

            @Override
            public void onCancel()
            {

            }

            @Override
            public void onError(FacebookException exception)
            {
                try
                {
                    // Only errors whose message contains this text lead to a log out and a new
                    // share attempt; a null message throws here, the exception is swallowed, and
                    // the result is onFailure like any other error.
                    if (exception.getMessage().contains("errorCode: 190"))
                    {
                        LoginManager.getInstance().logOut();
                        share(activity, service, callback);
                        return;
                    }
                }
                catch (Exception ignored)
                {
                }
                callback.onFailure();
            }
        });

        List<String> permissionNeeds = new ArrayList<>();
        permissionNeeds.add("publish_actions");

        LoginManager.getInstance().logInWithPublishPermissions(activity, permissionNeeds);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (callbackManager != null)
        {
            // The CallbackManager from the latest signIn or share call routes the login result to
            // the FacebookCallback registered with it.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
