/*
 * Authorizes through a server web page for providers that have no built-in SDK. signIn and share
 * both open a ShareAuthDialog on the server's externalauth/requestauthorization URL and differ
 * only in the AuthType they send. The dialog's listener turns authorization, cancellation and
 * errors into AuthCallback results.
 */
package com.evsanor.pressreader.android.social;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.sharing.ShareAuthDialog;
import com.evsanor.pressreader.android.core.sharing.ShareCallbacks;

import java.util.UUID;

public final class WebAuthProvider implements SocialAuthProvider
{
    private String id;
    private String displayName;
    private String iconUrl;

    public WebAuthProvider(String id, String displayName, String iconUrl)
    {
        this.id = id;
        this.displayName = displayName;
        this.iconUrl = iconUrl;
    }

    @Override
    public final String getId()
    {
        return id;
    }

    @Override
    public final String getDisplayName()
    {
        return displayName;
    }

    @Override
    public final String getIconUrl()
    {
        return iconUrl;
    }

    @Override
    public final void signIn(final Activity activity, final Service service, final AuthCallback callback)
    {
        startAuth(activity, service, callback, SocialAuthManager.AuthType.signup);
    }

    @Override
    public final void share(final Activity activity, final Service service, final AuthCallback callback)
    {
        startAuth(activity, service, callback, SocialAuthManager.AuthType.sharing);
    }

    private void startAuth(final Activity activity, final Service service, final AuthCallback callback, SocialAuthManager.AuthType authType)
    {
        // A fresh random key for each attempt is sent to the page and, on authorization, passed to
        // onSuccess as the result, so the caller holds the same value the page was given.
        final String key = UUID.randomUUID().toString();
        final String url = "externalauth/requestauthorization";
        // The query parameters are appended with a leading ampersand to the URL that buildUrl
        // returns; authtype is the enum name, either signup or sharing.
        final String extendedUrl = ResourceUrl.instance.buildUrl(service, LocalResourceChecker.getOnlineToken(service), url)
            + String.format("&provider=%s&key=%s&authtype=%s", id, key, authType);

        ShareAuthDialog shareAuthDialog = new ShareAuthDialog(activity, extendedUrl, new ShareCallbacks.Listener()
        {
            @Override
            public void onAuthorized()
            {
                callback.onSuccess(key);
            }

            @Override
            public void onCancelled()
            {
                callback.onFailure();
            }

            @Override
            public void onError()
            {
                callback.onFailure();
            }
        });

        // Cancelling the dialog finishes the host activity.
        shareAuthDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                activity.finish();
            }
        });

        // The AuthWebClient is created on this dialog instance and assigned before show.
        shareAuthDialog.webClient = shareAuthDialog.new AuthWebClient();

        shareAuthDialog.show();
    }

    /**
     * There is nothing to do here, because the flow runs inside the dialog rather than through
     * activity results.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
