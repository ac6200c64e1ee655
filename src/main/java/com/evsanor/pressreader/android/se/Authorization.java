/*
 * Runs the sign-in screen: username and password authorization, plus Janrain, Gigya or Piano
 * social sign-in as chosen by SeConfig. Social callbacks post message codes to the handler. These
 * codes show or dismiss the processing dialog, or relaunch this activity with a
 * "JreEngageAuthorized" or "JreEngageError" extra, which onCreate reads on the new launch to
 * finish or to show the error. Authorizer callbacks set RESULT_OK only on success and then call
 * finishAuthorization either way. Janrain starts on a task-queue thread, and its button appears
 * only after that finishes.
 */
package com.evsanor.pressreader.android.se;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gigya.socialize.GSObject;
import com.gigya.socialize.GSResponse;
import com.gigya.socialize.GSResponseListener;
import com.gigya.socialize.android.GSAPI;
import com.gigya.socialize.android.GSPluginFragment;
import com.gigya.socialize.android.event.GSDialogListener;
import com.gigya.socialize.android.event.GSPluginListener;
import com.gigya.socialize.android.event.GSSocializeEventListener;
import com.janrain.android.engage.JREngage.ProviderFlowListener;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseAuthorizer;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.se.analytics.tracking.AnalyticsTracker;
import com.evsanor.pressreader.android.se.social.GigyaLoginHandler;
import com.evsanor.pressreader.android.se.social.JanrainAuthDelegate;
import com.evsanor.pressreader.android.core.util.StringUtils;
import com.evsanor.pressreader.android.social.SocialAuthProvider;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class Authorization extends com.evsanor.pressreader.android.Authorization {
    /**
     * Assigned on a task-queue thread and read in showSocialLoginDialog, which first blocks until
     * Janrain has finished starting.
     */
    private com.janrain.android.engage.JREngage janrainEngage;
    // Relays progress and results of the social sign-in callbacks back to this screen.
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // Does not show the processing dialog while the screen is already closing.
                    if (!Authorization.this.isFinishing()) {
                        Authorization.this.showDialog(1);
                    }
                    break;
                case 1:
                    Authorization.this.dismissProcessingDialog();
                    break;
                // Relaunches the screen with the success flag, which makes onCreate call
                // finishAuthorization, and also sets "toLocalStore".
                case 15: {
                    Intent intent = createRelaunchIntent();
                    intent.putExtra("JreEngageAuthorized", true);
                    intent.putExtra("toLocalStore", true);
                    Authorization.this.getApplication().startActivity(intent);
                    break;
                }
                case 16: {
                    Intent intent = createRelaunchIntent();
                    // A String in message.obj takes precedence. Otherwise arg1 is used as a string
                    // resource id.
                    intent.putExtra("JreEngageError",
                            message.obj != null ? (String) message.obj : Authorization.this.getString(message.arg1));
                    // With Gigya enabled, a failed login also ends the Gigya session before the
                    // relaunch.
                    if (((SeConfig) PressReaderApp.App.getConfig()).gigyaEnabled) {
                        Log.d("GSAPI ", "do logout");
                        GSAPI.getInstance().logout();
                    }
                    Authorization.this.getApplication().startActivity(intent);
                    break;
                }
                default:
                    break;
            }
            super.handleMessage(message);
        }

        // NO_HISTORY keeps the relaunched screen out of the back stack, and CLEAR_TOP removes
        // activities above an existing instance.
        private Intent createRelaunchIntent() {
            // New task is needed because the start goes through the application context.
            return new Intent(PressReaderApp.App.getApplicationContext(), Authorization.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // All setup is skipped if the base onCreate has already started finishing the screen.
        if (!isFinishing()) {
            AnalyticsTracker.getInstance().track("name", "authorize");
            SeConfig config = (SeConfig) PressReaderApp.App.getConfig();
            if (config.isSocialSignInEnabled()) {
                findViewById(R.id.social_signin_form).setVisibility(View.VISIBLE);
                if (config.janrainEnabled) {
                    if (this.janrainEngage != null) {
                        setupSocialButtons(config);
                        // Returning here also skips the error extras, the footer and the
                        // recovery-button setup below.
                        return;
                    }
                    // The spinner stays visible while Janrain starts, and setupSocialButtons hides
                    // it.
                    findViewById(R.id.authorization_social_account_spinner).setVisibility(View.VISIBLE);
                    PressReaderApp.App.getTaskQueue().execute(new Tasks.NamedTask("Init Janrain") {
                        @Override
                        public final void run() {
                            // The delegate gets the handler, so Janrain results arrive as message
                            // codes 15 and 16. The buttons are set up on the UI thread only after
                            // initInstance returns.
                            Authorization.this.janrainEngage = com.janrain.android.engage.JREngage.initInstance(Authorization.this, config.janrainAppId, config.janrainTokenUrl, new JanrainAuthDelegate(Authorization.this.handler));
                            Authorization.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Authorization.this.setupSocialButtons(config);
                                }
                            });
                        }
                    });
                } else if (config.gigyaEnabled) {
                    String storedKey = PressReaderApp.App.getUserSettings().getPreferences().getString("gigya_online_key", null);
                    // A Gigya key saved in preferences as "gigya_online_key" takes precedence over
                    // the key in the config.
                    GSAPI.getInstance().initialize(this, storedKey == null ? config.gigyaApiKey : storedKey);
                    // Logs out right after initialize, so the screen starts without an earlier
                    // Gigya session.
                    GSAPI.getInstance().logout();
                    // In social-login-only mode the whole form is hidden and the screen-set dialog
                    // opens at once.
                    if (config.isSocialLoginOnly()) {
                        findViewById(android.R.id.content).setVisibility(View.GONE);
                        showSocialLoginDialog();
                    } else {
                        setupSocialButtons(config);
                    }
                }
            } else if (config.pianoEnabled) {
                if (PressReaderApp.App.getSocialAuthManager().getProvider("piano") != null) {
                    // Hides the form while the Piano sign-in runs. It stays hidden if that sign-in
                    // fails.
                    findViewById(android.R.id.content).setVisibility(View.GONE);
                    final Service service = ServiceRegistry.getCurrent();
                    PressReaderApp.App.getSocialAuthManager().getProvider("piano").signIn(this, service, new SocialAuthProvider.AuthCallback() {
                        @Override
                        public final void onSuccess(String token) {
                            // If the service needs no authorization, the Piano token is not used
                            // and the screen finishes at once.
                            if (!service.isAuthorizationRequired()) {
                                Authorization.this.finishAuthorization();
                                return;
                            }
                            // Shows processing dialog 1 before the token goes to the server. Both
                            // callbacks below dismiss it with message 1.
                            Authorization.this.handler.sendEmptyMessage(0);
                            ServiceAuthorizer authorization = new ServiceAuthorizer(Authorization.this);
                            authorization.listener = new ServiceAuthorizer.AuthListener() {
                                @Override
                                public final void onAuthorizationResult(boolean success) {
                                    if (success) {
                                        Authorization.this.setResult(RESULT_OK);
                                    }
                                    Authorization.this.handler.sendEmptyMessage(1);
                                    Authorization.this.finishAuthorization();
                                }
                            };
                            // Both the result listener and onFinished dismiss the dialog and
                            // finish, so either path the authorizer reports ends the screen. Only
                            // the result listener can set RESULT_OK.
                            authorization.setOnFinished(new BaseAuthorizer.OnAuthFinished() {
                                @Override
                                public final void onFinished() {
                                    Authorization.this.handler.sendEmptyMessage(1);
                                    Authorization.this.finishAuthorization();
                                }
                            });
                            // Sends the Piano token with the configured client name under the
                            // provider name "piano".
                            authorization.authorizeSocialAccount(token, PressReaderApp.App.config.clientName, "piano");
                        }

                        @Override
                        public final void onFailure() {
                            // The error dialog is shown only while the screen is still active.
                            if (!Authorization.this.isFinishing()) {
                                PressReaderApp.App.getDialogs().createErrorDialog(Authorization.this,
                                        Authorization.this.getString(R.string.error_dialog_title),
                                        Authorization.this.getString(R.string.error_user_authorization))
                                        .show();
                            }
                        }
                    });
                } else {
                    // Piano is enabled but no "piano" provider is registered, so the user only
                    // sees a toast and the form stays visible.
                    Toast.makeText(this, getString(R.string.social_network_not_configured), Toast.LENGTH_LONG).show();
                }
            }
            // The recovery button starts hidden and is shown again below only when
            // recoveryButtonUrl is not blank.
            findViewById(R.id.authorization_btn_recovery).setVisibility(View.GONE);
            String error = getIntent().getStringExtra("JreEngageError");
            // In social-login-only mode this error is not shown here. The Gigya dialog's onLoad
            // shows it as a toast instead.
            if (error != null && !config.isSocialLoginOnly()) {
                showError(error);
            }
            // A relaunch after a successful social login closes the screen at once.
            if (getIntent().getBooleanExtra("JreEngageAuthorized", false)) {
                finishAuthorization();
            }
            if (PressReaderApp.App.getConfig().isFooterHidden()) {
                findViewById(R.id.footer_container).setVisibility(View.GONE);
            }
            // Runs after the hidden-footer check, so social sign-in always leaves the footer
            // visible.
            if (((SeConfig) PressReaderApp.App.getConfig()).isSocialSignInEnabled()) {
                findViewById(R.id.footer_container).setVisibility(View.VISIBLE);
            }
            final String url = ((SeConfig) PressReaderApp.App.getConfig()).recoveryButtonUrl;
            if (!StringUtils.isBlank(url)) {
                TextView v = (TextView) findViewById(R.id.authorization_btn_recovery);
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Opens the configured recovery URL with a view intent.
                        Authorization.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
            }
        }
    }

    @Override
    public final void setupSignUpLink(boolean newAccount, int viewId) {
        super.setupSignUpLink(newAccount, viewId);
        if (!getString(R.string.sign_up_now).contains("paperhub_register://register")) {
            TextView view = (TextView) findViewById(viewId);
            if (view == null) {
                return;
            }
            view.setMovementMethod(new LinkMovementMethod());
        }
        // Renders the bottom slogan as HTML with clickable links. A NoSuchFieldError raised here
        // is swallowed and the slogan is left as it is.
        try {
            TextView signInSlogan = (TextView) findViewById(R.id.sign_in_slogan_bottom);
            signInSlogan.setText(Html.fromHtml(getString(R.string.sign_up_slogan)));
            signInSlogan.setMovementMethod(new LinkMovementMethod());
        } catch (NoSuchFieldError e) {
        }
    }

    @Override
    public final void authorize(String username, String password, String serverUrl) {
        // Ignored once the screen is finishing. Otherwise a new ServiceAuthorizer replaces the
        // current one.
        if (!isFinishing()) {
            PressReaderApp.App.getAnalytics().trackPageView("/paperhub/authorize/authorize_button");
            this.authorization = new ServiceAuthorizer(this);
            this.authorization.listener = new ServiceAuthorizer.AuthListener() {
                @Override
                public final void onAuthorizationResult(boolean success) {
                    // Only a successful result sets RESULT_OK. Both callbacks then end the screen
                    // through finishAuthorization.
                    if (success) {
                        Authorization.this.setResult(RESULT_OK);
                    }
                    Authorization.this.finishAuthorization();
                }
            };
            this.authorization.setOnFinished(new BaseAuthorizer.OnAuthFinished() {
                @Override
                public final void onFinished() {
                    Authorization.this.finishAuthorization();
                }
            });
            this.authorization.serviceId = this.serverUrl;
            // Passes the service name from the string resources along with the credentials.
            this.authorization.authorizeAccount(username, password, serverUrl, getString(R.string.service_name));
        }
    }

    private void setupSocialButtons(SeConfig config) {
        // Janrain uses a single button that opens its dialog. Gigya instead gets one image button
        // per configured provider. Both paths hide the spinner.
        if (config.janrainEnabled) {
            View socialSignInButton = findViewById(R.id.authorization_social_account);
            socialSignInButton.setVisibility(View.VISIBLE);
            findViewById(R.id.authorization_social_account_spinner).setVisibility(View.GONE);
            socialSignInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Authorization.this.showSocialLoginDialog();
                }
            });
        } else {
            findViewById(R.id.authorization_social_account_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.authorization_social_account_spinner).setVisibility(View.GONE);
            findViewById(R.id.authorization_social_account).setVisibility(View.GONE);
            ViewGroup signInForm = (ViewGroup) findViewById(R.id.social_signin_form);
            // Duplicates are removed before trimming, in the order first seen, so only exact
            // repeats collapse. For example, "facebook,twitter,facebook" gives two buttons.
            for (String str : new LinkedHashSet<>(Arrays.asList(config.gigyaProviders.split(",")))) {
                final String provider = str.trim();
                View v = getLayoutInflater().inflate(R.layout.gigya_sign_button, signInForm, false);
                ImageView button = (ImageView) v;
                signInForm.addView(v);
                // Each button is added in list order and tagged with its provider name.
                v.setTag(provider);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        GSObject params = new GSObject();
                        params.put("provider", provider);
                        try {
                            GSAPI.getInstance().login(Authorization.this, params, new GSResponseListener() {
                                @Override
                                public final void onGSResponse(String method, GSResponse response, Object context) {
                                    // A missing errorCode reads as -1 and is shown as an error.
                                    // Code 0 hands the user data to GigyaLoginHandler, which
                                    // reports through the handler. Code 200001 is not shown.
                                    int errorCode = response.getInt("errorCode", -1);
                                    if (errorCode == 0) {
                                        new GigyaLoginHandler(Authorization.this.handler).onLogin(provider, response.getData(), context);
                                    } else if (errorCode != 200001) {
                                        Authorization.this.showError(response.getErrorMessage());
                                    }
                                }
                            }, false, null);
                        } catch (Exception e) {
                            // A failure to start the login is only printed, and the button stays
                            // usable.
                            e.printStackTrace();
                        }
                    }
                });
                // Providers other than these four keep the image from the gigya_sign_button
                // layout.
                switch (provider) {
                    case "facebook":
                        button.setImageResource(R.drawable.sn_fb);
                        break;
                    case "googleplus":
                        button.setImageResource(R.drawable.sn_g);
                        break;
                    case "twitter":
                        button.setImageResource(R.drawable.sn_tw);
                        break;
                    case "linkedin":
                        button.setImageResource(R.drawable.sn_ln);
                        break;
                    default:
                        break;
                }
            }
        }
        // Requests a new layout after the visibility changes and the added buttons.
        findViewById(android.R.id.content).requestLayout();
    }

    protected final void showSocialLoginDialog() {
        SeConfig config = (SeConfig) PressReaderApp.App.getConfig();
        if (config.janrainEnabled) {
            com.janrain.android.engage.JREngage engage = this.janrainEngage;
            // Passing false as the skip-landing-page flag means the Janrain landing page is not
            // skipped.
            Boolean sessionFlag = false;
            // Waits for the Janrain start that onCreate runs on the task queue.
            com.janrain.android.engage.JREngage.blockOnInitialization();
            // The dialog is shown only when checkSessionDataError() returns false.
            if (!engage.checkSessionDataError()) {
                if (this == null) {
                    com.janrain.android.utils.LogUtils.throwDebugException(new RuntimeException("null fromActivity, did you initialize with an Application Context and call a deprecated signature of show*Dialog which does not take an Activity parameter?"));
                }
                if (sessionFlag != null) {
                    engage.mSessionData.setSkipLandingPage(sessionFlag);
                }
                // Looks up the provider with a null name and passes the result to
                // showDirectProviderFlowOrLandingPage.
                com.janrain.android.engage.session.JRProvider provider = engage.mSessionData.getProviderByName(null);
                if (provider != null && provider == null && !engage.mSessionData.isGetMobileConfigDone()) {
                    ProgressBar bar = new ProgressBar(this);
                    bar.setIndeterminate(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this,
                            com.janrain.android.R.style.jr_progress_dialog_style);
                    builder.setView(bar);
                    Dialog dialog = builder.create();
                    dialog.setCancelable(false);
                    dialog.show();
                    engage.mConfigFinishListeners.add(new ProviderFlowListener(engage, this, provider, dialog));
                } else {
                    engage.showDirectProviderFlowOrLandingPage(this, null, provider, null);
                }
            }
        } else if (config.gigyaEnabled) {
            // Uses the fixed screen set "epaper-login" with its epaper login screen, in Spanish.
            GSObject showLoginParams = new GSObject();
            showLoginParams.put("screenSet", "epaper-login");
            showLoginParams.put("startScreen", "gigya-login-screen-epaper");
            showLoginParams.put("lang", "es");
            // Replaces the socialize listener each time the dialog opens. Only onLogin acts, by
            // sending the user to GigyaLoginHandler.
            GSAPI.getInstance().setSocializeEventListener(new GSSocializeEventListener() {
                @Override
                public final void onLogin(String provider, GSObject user, Object context) {
                    System.out.println("::::::  onLogin");
                    new GigyaLoginHandler(Authorization.this.handler).onLogin(provider, user, context);
                }

                @Override
                public final void onConnectionAdded(String provider, GSObject user, Object context) {
                }

                @Override
                public final void onConnectionRemoved(String provider, Object context) {
                }

                @Override
                public final void onLogout(Object context) {
                }
            });
            // Plugin errors and events are only printed. onLoad shows any relaunch error as a
            // toast.
            GSAPI.getInstance().showPluginDialog("accounts.screenSet", showLoginParams, new GSPluginListener() {
                @Override
                public final void onError(GSPluginFragment pluginFragment, GSObject eventObj) {
                    System.out.println("::::::: >>>>  onError : " + eventObj.toString());
                }

                @Override
                public final void onEvent(GSPluginFragment pluginFragment, GSObject eventObj) {
                    System.out.println("::::::: >>>>  onEvent : " + eventObj.toJsonString());
                }

                @Override
                public final void onLoad(GSPluginFragment pluginFragment, GSObject eventObj) {
                    String error = Authorization.this.getIntent().getStringExtra("JreEngageError");
                    if (error != null) {
                        Toast.makeText(PressReaderApp.App.getApplicationContext(), error, Toast.LENGTH_LONG).show();
                    }
                }
            }, new GSDialogListener() {
                @Override
                public final void onDismiss(boolean hasError, GSObject errorObject) {
                    // A dismissal with an error closes the screen, and a dismissal without one
                    // leaves it open.
                    if (!Authorization.this.isFinishing() && hasError) {
                        Authorization.this.finish();
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Gigya handles the permission result first, and the base handler gets it only when Gigya
        // does not.
        if (!GSAPI.getInstance().handleAndroidPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
