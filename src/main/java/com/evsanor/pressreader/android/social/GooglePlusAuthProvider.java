/*
 * Signs in through a Google Play services client that uses the Plus API with login and profile
 * scopes. signIn builds and connects the client; once connected, it reads the current person and
 * account name, posts them to the server's ExternalAuth/AuthPerson endpoint, and lets
 * AuthKeyCallback report the returned key. When the connection fails and a resolution exists, the
 * resolution activity is launched under RC_SIGN_IN, and onActivityResult then resumes or abandons
 * the attempt. The signingIn and resolving flags, which these callbacks share, keep one attempt
 * and one resolution running at a time.
 */
package com.evsanor.pressreader.android.social;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonObject;
import com.evsanor.pressreader.android.core.JsonWebRequest;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;

import rx.Observable;

public class GooglePlusAuthProvider implements SocialAuthProvider
{
    /**
     * These request codes are matched in onActivityResult; they must differ from other request
     * codes used by the host, since every activity result is forwarded here.
     */
    private static final int RC_SIGN_IN = 3215;
    private static final int RC_AUTH = 3216;

    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;
    /**
     * Callback of the current attempt, kept so that onActivityResult can report a failed
     * resolution.
     */
    private AuthCallback callback;
    /**
     * True from signIn until the attempt ends in onConnected, in a connection failure without
     * resolution, or in a result other than RESULT_OK; signIn calls made in the meantime are
     * ignored.
     */
    private boolean signingIn;
    /**
     * True while a resolution activity is showing, so that a repeated connection failure does not
     * launch a second one.
     */
    private boolean resolving;

    @Override
    public final String getId()
    {
        return "google";
    }

    @Override
    public final String getDisplayName()
    {
        return "Google";
    }

    @Override
    public final String getIconUrl()
    {
        return null;
    }

    @Override
    public final void signIn(final Activity activity, final Service service, final AuthCallback authCallback)
    {
        if (signingIn)
            return;

        signingIn = true;
        callback = authCallback;

        googleApiClient = new com.google.android.gms.common.api.GoogleApiClient.Builder(activity)
            .addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks()
            {
                @Override
                public void onConnected(Bundle bundle)
                {
                    signingIn = false;

                    // Without a current person, the attempt ends with onFailure.
                    if (com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient) != null)
                    {
                        com.google.android.gms.plus.model.people.Person currentPerson = com.google.android.gms.plus.Plus.PeopleApi.getCurrentPerson(googleApiClient);
                        JsonObject jo = new JsonObject();
                        // Property names here are capitalized, unlike the lowercase body sent to
                        // AuthorizeToken, and AuthType is always signup, even when the flow is
                        // reached through share.
                        jo.addProperty("Provider", "google");
                        jo.addProperty("AuthType", SocialAuthManager.AuthType.signup.name());
                        jo.addProperty("Id", currentPerson.getId());

                        // The account name of the connected client is sent as the email.
                        String email = com.google.android.gms.plus.Plus.AccountApi.getAccountName(googleApiClient);
                        jo.addProperty("Email", email);
                        // FirstName, LastName and ProfileImageUrl are added only when the profile
                        // has them, so the server can receive a body without them.
                        if (currentPerson.getName() != null)
                        {
                            jo.addProperty("FirstName", currentPerson.getName().getGivenName());
                            jo.addProperty("LastName", currentPerson.getName().getFamilyName());
                        }

                        jo.addProperty("DisplayName", currentPerson.getDisplayName());
                        if (currentPerson.getImage() != null && currentPerson.getImage().hasUrl())
                        {
                            jo.addProperty("ProfileImageUrl", currentPerson.getImage().getUrl());
                        }

                        JsonWebRequest jwr = new JsonWebRequest("ExternalAuth/AuthPerson");
                        jwr.jsonBody = jo;

                        // The reply is observed on the main thread, where AuthKeyCallback calls
                        // the caller's callback and dismisses the wait dialog.
                        Observable sub = jwr.requestAsync(service).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
                        sub.subscribe(new AuthKeyCallback(authCallback));
                    }
                    else
                    {
                        authCallback.onFailure();
                    }
                }

                @Override
                public void onConnectionSuspended(int i)
                {
                    // A suspended connection is simply connected again, and signingIn stays set.
                    googleApiClient.connect();
                }
            })
            .addOnConnectionFailedListener(new com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener()
            {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult)
                {
                    if (!resolving && connectionResult.hasResolution())
                    {
                        try
                        {
                            resolving = true;
                            // The resolution's outcome returns through the host's activity results
                            // under RC_SIGN_IN.
                            activity.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            // If the resolution cannot be started, the flag is cleared and the
                            // client tries to connect again.
                            resolving = false;
                            googleApiClient.connect();
                        }
                    }
                    else
                    {
                        // When there is no resolution, or one is already showing, Play services
                        // shows its error dialog and the attempt ends.
                        com.google.android.gms.common.GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 0).show();
                        signingIn = false;
                        authCallback.onFailure();
                    }
                }
            })
            .addApi(com.google.android.gms.plus.Plus.API)
            .addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN)
            .addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_PROFILE)
            .build();

        googleApiClient.connect();
    }

    @Override
    public final void share(final Activity activity, final Service service, final AuthCallback callback)
    {
        // Sharing runs the same sign-in flow, and nothing in the request tells the two apart.
        signIn(activity, service, callback);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Before the first signIn there is no client, so results are ignored.
        if (googleApiClient == null)
            return;

        switch (requestCode)
        {
            case RC_SIGN_IN:
            {
                // On RESULT_OK, signingIn stays set because the attempt continues in onConnected;
                // any other result ends the attempt without connecting again.
                if (resultCode != Activity.RESULT_OK)
                {
                    signingIn = false;
                    callback.onFailure();
                }

                resolving = false;
                // After a successful resolution the client connects again, which leads to
                // onConnected; the isConnecting check avoids a duplicate connect.
                if (signingIn && !googleApiClient.isConnecting())
                {
                    googleApiClient.connect();
                }
                break;
            }

            case RC_AUTH:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    Logger.instance.log(GooglePlusAuthProvider.class.getSimpleName(), "getGooglePlusToken for RC_AUTH not implemented", null);
                }
                else
                {
                    signingIn = false;
                }
                break;
            }
        }
    }
}
