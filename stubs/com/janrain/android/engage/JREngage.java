/*
 * Stand-in for Janrain Engage's JREngage (Janrain Engage, a sign-in service, can't be had; the
 * README names it). Instead of a social network's sign-in page it shows a plain dialog that asks
 * for the network and the account name on it, and hands back what the user entered as the
 * sign-in token to the delegate. The app's own code then registers the token with its back end.
 */
package com.janrain.android.engage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.janrain.android.engage.session.JRProvider;

import java.util.ArrayList;
import java.util.List;

public class JREngage {
    public final JRSession mSessionData = new JRSession();
    /** Sign-ins waiting for the configuration; the stand-in's is done at once. */
    public final List<ProviderFlowListener> mConfigFinishListeners = new ArrayList<ProviderFlowListener>();

    private final JREngageDelegate delegate;

    private JREngage(JREngageDelegate delegate) {
        this.delegate = delegate;
    }

    /** The engine for the app's Janrain application; the token URL is the app's business. */
    public static JREngage initInstance(Activity activity, String appId, String tokenUrl, JREngageDelegate delegate) {
        // The appId and tokenUrl go unused here; the library loads its configuration for the appId
        // and posts each sign-in token to the tokenUrl.
        return new JREngage(delegate);
    }

    /** Waits for the configuration, which the stand-in has at once. */
    public static void blockOnInitialization() {
    }

    /** Whether the configuration failed to load; the stand-in's never does. */
    public boolean checkSessionDataError() {
        return false;
    }

    /**
     * Signs in with the provider, or with the one the user names when there is none. The
     * delegate hears the outcome.
     */
    public void showDirectProviderFlowOrLandingPage(Activity activity, String fragment, final JRProvider provider, String customProvider) {
        final EditText network = new EditText(activity);
        network.setSingleLine(true);
        network.setHint("Network");
        if (provider != null) {
            network.setText(provider.name);
        }
        final EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint("Account name");
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(network);
        form.addView(name);
        new AlertDialog.Builder(activity)
                .setTitle("Sign in")
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String token = name.getText().toString().trim();
                        if (TextUtils.isEmpty(token)) {
                            delegate.onCancelled();
                        } else {
                            delegate.onSignedIn(network.getText().toString().trim(), token);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.onCancelled();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /** A sign-in with a provider that starts once the configuration is done. */
    public static class ProviderFlowListener {
        final JREngage engage;
        final Activity activity;
        final JRProvider provider;
        final Dialog progress;

        public ProviderFlowListener(JREngage engage, Activity activity, JRProvider provider, Dialog progress) {
            this.engage = engage;
            this.activity = activity;
            this.provider = provider;
            this.progress = progress;
        }
    }
}
