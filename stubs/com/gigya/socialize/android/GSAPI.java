/*
 * Stand-in for Gigya's GSAPI (Gigya, a sign-in service, can't be had; the README names it).
 * Instead of a social network's sign-in page it shows a plain dialog that asks for the account
 * name on the network, and hands back what the user entered as the signed-in user's UID, with
 * the network as loginProvider. Cancelling answers with error 200001, as Gigya does. The app's
 * own code then registers the UID with its back end.
 */
package com.gigya.socialize.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;

public class GSAPI {
    /** Gigya's error code for an operation the user cancelled. */
    private static final int CANCELLED = 200001;
    private static final GSAPI instance = new GSAPI();

    private Context context;
    /** The signed-in user, or null. */
    private GSObject user;
    private GSSocializeEventListener eventListener;

    public static GSAPI getInstance() {
        return instance;
    }

    /** Binds the API to the screen its dialogs show on; the stand-in needs no key. */
    public void initialize(Context context, String apiKey) {
        this.context = context;
    }

    /** Forgets the signed-in user. */
    public void logout() {
        user = null;
    }

    public void setSocializeEventListener(GSSocializeEventListener listener) {
        eventListener = listener;
    }

    /** Signs in with the network named by the parameter "provider"; the listener gets the user. */
    public void login(Activity activity, GSObject params, final GSResponseListener listener, boolean silent, final Object context) {
        final String provider = params.getString("provider");
        ask(activity, provider, new Answer() {
            @Override
            public void onAnswer(GSObject signedIn) {
                listener.onGSResponse("socialize.login", signedIn != null ? new GSResponse(0, null, signedIn)
                        : new GSResponse(CANCELLED, "Operation canceled", null), context);
            }
        });
    }

    /**
     * Shows a plugin, such as the screen-set "accounts.screenSet", on the screen given to
     * initialize. A sign-in there goes to the socialize event listener; closing the dialog, signed
     * in or not, to the dialog listener.
     */
    public void showPluginDialog(String plugin, GSObject params, GSPluginListener pluginListener, final GSDialogListener dialogListener) {
        GSPluginFragment fragment = new GSPluginFragment(plugin);
        ask((Activity) context, "site", new Answer() {
            @Override
            public void onAnswer(GSObject signedIn) {
                if (signedIn != null && eventListener != null) {
                    eventListener.onLogin("site", signedIn, null);
                }
                dialogListener.onDismiss(false, null);
            }
        });
        pluginListener.onLoad(fragment, params);
    }

    /** The stand-in asks for no permissions, so it takes none of their results. */
    public boolean handleAndroidPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    private interface Answer {
        /** The signed-in user, or null when the user cancelled. */
        void onAnswer(GSObject signedIn);
    }

    private void ask(Activity activity, final String provider, final Answer answer) {
        final EditText name = new EditText(activity);
        name.setSingleLine(true);
        name.setHint("Account name");
        new AlertDialog.Builder(activity)
                .setTitle("Sign in with " + provider)
                .setView(name)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String uid = name.getText().toString().trim();
                        if (TextUtils.isEmpty(uid)) {
                            answer.onAnswer(null);
                            return;
                        }
                        user = new GSObject();
                        user.put("UID", uid);
                        user.put("loginProvider", provider);
                        answer.onAnswer(user);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer.onAnswer(null);
                    }
                })
                .setCancelable(false)
                .show();
    }
}
