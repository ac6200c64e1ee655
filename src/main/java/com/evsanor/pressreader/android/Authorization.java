/*
 * Runs the sign-in screen. onCreate adds one button per visible social provider when social
 * sign-in applies, and otherwise shows the footer container. It also wires a
 * username/password/client-name form and a password recovery page held in a ViewSwitcher. Form and
 * recovery submits both go through a ServiceDialog whose authorized callback starts the real work:
 * authorize for the form, PasswordRecoveryTask for recovery. A successful authorizer sets
 * RESULT_OK and calls finishAuthorization, which picks the next screen from intent extras and
 * closes the activity; other exits leave RESULT_CANCELED.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.BaseAuthorizer;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceDialog;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.util.LinkTouchMethod;
import com.evsanor.pressreader.android.social.SocialAuthManager;
import com.evsanor.pressreader.android.social.SocialAuthProvider;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.io.File;

public class Authorization extends AccountFormActivity {
    /**
     * Id of the progress dialog built in onCreateDialog and dismissed by dismissProcessingDialog.
     */
    private static final int DIALOG_PROCESSING_ID = 1;
    /**
     * Value of the SERVER_URL intent extra. When it is empty, social sign-in may apply and the
     * sign-up link is shown. authorize copies it into the authorizer's serviceId.
     */
    public String serverUrl;
    /**
     * Holds the sign-in form and the recovery page: showNext moves to recovery and showPrevious
     * returns. PasswordRecoveryTask also switches it back after a successful request, so it is not
     * private.
     */
    ViewSwitcher viewSwitcher;
    /**
     * Set only when social sign-in is active, so onActivityResult forwards results only in that
     * case.
     */
    SocialAuthManager socialAuthManager;
    /**
     * True only with no server URL, social sign-in enabled on the account and at least one visible
     * provider. It decides which header, footer, label and divider are shown, and which title
     * updateTitle picks.
     */
    private boolean socialSignIn;
    /**
     * Authorizer of the password form's latest attempt. It stays null until authorize runs and is
     * read by the processing dialog's cancel handler.
     */
    public ServiceAuthorizer authorization;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize");

        serverUrl = getIntent().getStringExtra("SERVER_URL");
        // True when a server URL was passed. In that case the username field takes plain text with
        // a login-id hint, password recovery is hidden and the sign-up links are hidden.
        boolean socialAccountAuthorization = !TextUtils.isEmpty(serverUrl);
        setContentView(R.layout.authorization_social);

        socialSignIn = TextUtils.isEmpty(this.serverUrl) &&
                PressReaderApp.App.account().socialSignInEnabled &&
                !PressReaderApp.App.getSocialAuthManager().getVisibleProviders().isEmpty();

        if (socialSignIn) {
            socialAuthManager = PressReaderApp.App.getSocialAuthManager();

            ViewGroup socialContainer = (ViewGroup) findViewById(R.id.social_signin_container);
            if (socialContainer != null) {
                for (SocialAuthProvider provider : socialAuthManager.getVisibleProviders()) {
                    // Inflated against the container for its layout params but attached by hand.
                    // The provider id is stored as the tag so the shared click handler can look
                    // the provider up again.
                    View button = getLayoutInflater().inflate(R.layout.authorization_social_button, socialContainer, false);
                    socialContainer.addView(button);
                    button.setTag(provider.getId());
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String tag = (String) view.getTag();
                            PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/social/" + tag);
                            // Sign-in runs against the default service. On success the provider's
                            // access token goes to a fresh ServiceAuthorizer under the configured
                            // client name.
                            socialAuthManager.getProvider(tag).signIn(Authorization.this, ServiceRegistry.getDefaultService(), new SocialAuthProvider.AuthCallback() {
                                @Override
                                public void onSuccess(String accessToken) {
                                    PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/social/" + tag + "/successful");
                                    // Kept in a local rather than the authorization field, so the
                                    // processing dialog's cancel handler acts only on the password
                                    // flow's authorizer. Both the result listener and the finished
                                    // callback lead to finishAuthorization, and only a successful
                                    // result turns the default RESULT_CANCELED into RESULT_OK.
                                    ServiceAuthorizer sa = new ServiceAuthorizer(Authorization.this);
                                    sa.listener = new ServiceAuthorizer.AuthListener() {
                                        @Override
                                        public void onAuthorizationResult(boolean success) {
                                            if (success) {
                                                setResult(RESULT_OK);
                                            }
                                            finishAuthorization();
                                        }
                                    };
                                    sa.setOnFinished(new BaseAuthorizer.OnAuthFinished() {
                                        @Override
                                        public void onFinished() {
                                            finishAuthorization();
                                        }
                                    });
                                    sa.authorizeSocialAccount(accessToken, PressReaderApp.App.config.clientName, tag);
                                }

                                @Override
                                public void onFailure() {
                                    // On failure the activity stays open and shows an error
                                    // dialog, so the user can pick another way to sign in.
                                    PressReaderApp.App.getDialogs().createErrorDialog(Authorization.this,
                                        getString(R.string.error_dialog_title), getString(R.string.error_user_authorization)).show();
                                }
                            });
                        }
                    });

                    // The layout decides the button style. An OvalButton shows only an icon on a
                    // provider colour; otherwise an AppCompatButton carries the display name, a
                    // left icon and a background tint. Provider ids with no built-in icon fall to
                    // the default branch, which fetches the provider's icon.
                    if (button instanceof OvalButton) {
                        final OvalButton b = (OvalButton) button;
                        switch (provider.getId()) {
                            case "facebook":
                                b.setImageResource(R.drawable.sn_facebook);
                                b.setColor(getResources().getColor(R.color.com_facebook_button_background_color));
                                break;
                            case "google":
                                b.setImageResource(R.drawable.sn_google);
                                b.setColor(getResources().getColor(R.color.google_plus_signin_bg));
                                break;
                            case "twitter":
                                b.setImageResource(R.drawable.sn_twitter);
                                b.setColor(getResources().getColor(R.color.blue));
                                break;
                            default:
                                // Reads the icon from a cached file under common, named from the
                                // icon URL. A missing or zero-length file, or one that fails to
                                // decode, triggers a download to that file. The view is updated
                                // through runOnUiThread because the task may run off the main
                                // thread; if both steps give null, the button is left unchanged.
                                PressReaderApp.App.getImageCache().load(new DrawableCache.ImageTask(provider.getId()) {
                                    // Captured when the task is created, from the provider of this
                                    // loop pass.
                                    private String iconUrl = provider.getIconUrl();

                                    @Override
                                    public void run() {
                                        Bitmap bmp = null;
                                        final File file = getFile("common", getFileName(iconUrl));
                                        if (file.exists() && file.length() > 0) {
                                            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        }

                                        if (bmp == null) {
                                            bmp = download(null, file, iconUrl);

                                        }

                                        if (bmp != null) {
                                            final Bitmap finalBmp = bmp;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    b.setImageDrawable(new BitmapDrawable(getResources(), finalBmp));
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    protected boolean isCacheable() {
                                        return true;
                                    }
                                });
                                break;
                        }
                    } else {
                        final AppCompatButton b = (AppCompatButton) button;
                        switch (provider.getId()) {
                            case "facebook":
                                b.setText(provider.getDisplayName());
                                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_facebook, 0, 0, 0);
                                b.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.com_facebook_button_background_color)));
                                break;
                            case "google":
                                b.setText(provider.getDisplayName());
                                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_google, 0, 0, 0);
                                b.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.google_plus_signin_bg)));
                                break;
                            case "twitter":
                                b.setText(provider.getDisplayName());
                                b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sn_twitter, 0, 0, 0);
                                b.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.blue)));
                                break;
                            default:
                                b.setText(provider.getDisplayName());
                                // Same load-or-download sequence as the oval case, but the bitmap
                                // becomes the button's left compound drawable. The display name is
                                // set first, so the button has text before the icon arrives.
                                PressReaderApp.App.getImageCache().load(new DrawableCache.ImageTask(provider.getId()) {
                                    private String iconUrl = provider.getIconUrl();

                                    @Override
                                    public void run() {
                                        Bitmap bmp = null;
                                        final File file = getFile("common", getFileName(iconUrl));
                                        if (file.exists() && file.length() > 0) {
                                            bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                                        }

                                        if (bmp == null) {
                                            bmp = download(null, file, iconUrl);

                                        }

                                        if (bmp != null) {
                                            final Bitmap finalBmp = bmp;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    b.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), finalBmp), null, null, null);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    protected boolean isCacheable() {
                                        return true;
                                    }
                                });
                                break;
                        }
                    }
                }
            }

            // Runs after the first layout, when the container width is known.
            final LinearLayout ll = (LinearLayout) findViewById(R.id.social_signin_container);
            if (ll != null) {
                ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        // Removed first so the resize below, which requests another layout, does
                        // not re-enter this listener.
                        ll.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Only oval buttons are resized. Each gets a square whose side is the
                        // container width split evenly, e.g. 1000 px over 3 buttons gives 333 x
                        // 333, with the one leftover pixel dropped by integer division.
                        if (ll.getChildCount() > 0 && ll.getChildAt(0) instanceof OvalButton) {
                            int len = ll.getWidth() / ll.getChildCount();
                            for (int i = 0; i < ll.getChildCount(); i++) {
                                View b = ll.getChildAt(i);
                                b.getLayoutParams().width = len;
                                b.getLayoutParams().height = len;
                                b.invalidate();
                                b.requestLayout();
                            }
                        }
                    }
                });
            }
        }

        // The social header, sign-in label and divider show only with social sign-in, and the
        // footer container only without it. Each view may be absent from the layout, hence the
        // null checks.
        View socialHeader = findViewById(R.id.social_signin_header);
        if (socialHeader != null) {
            socialHeader.setVisibility(socialSignIn ? View.VISIBLE : View.GONE);
        }

        View loginContainer = findViewById(R.id.footer_container);
        if (loginContainer != null) {
            loginContainer.setVisibility(socialSignIn ? View.GONE : View.VISIBLE);
        }

        View signInLabel = findViewById(R.id.sign_in_label);
        if (signInLabel != null) {
            signInLabel.setVisibility(socialSignIn ? View.VISIBLE : View.GONE);
        }

        View signInDivider = findViewById(R.id.sign_in_divider);
        if (signInDivider != null) {
            signInDivider.setVisibility(socialSignIn ? View.VISIBLE : View.GONE);
        }

        updateTitle();

        final EditText userNameField = (EditText) findViewById(R.id.authorization_user_name);
        final EditText passwordField = (EditText) findViewById(R.id.authorization_password);
        final EditText clientNameField = (EditText) findViewById(R.id.authorization_client_name);
        Button btnAuthorize = (Button) findViewById(R.id.authorization_btn_authorize);

        // Prefilled from config, with the cursor placed after the text.
        clientNameField.setText(PressReaderApp.App.config.clientName);
        clientNameField.setSelection(clientNameField.getText().length());

        // Username and password can arrive as intent extras; missing extras leave the fields
        // empty.
        userNameField.setText(getIntent().getStringExtra("username"));
        passwordField.setText(getIntent().getStringExtra("password"));

        // With a prefilled username and a blank password (whitespace counts as blank here), focus
        // moves to the password.
        if (!userNameField.getText().toString().trim().isEmpty() && passwordField.getText().toString().trim().isEmpty()) {
            passwordField.requestFocus();
        }
        btnAuthorize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order: username, password, client name. The first empty
                // one gets an error, takes focus and stops the submit, and each passing field has
                // its earlier error cleared. TextUtils.isEmpty does not trim, so a username of
                // three spaces passes. The error goes on the enclosing TextInputLayout when there
                // is one, else on the field itself.
                final String userName = userNameField.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    if (userNameField.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) userNameField.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) userNameField.getParent()).setError(getString(R.string.error_empty_username));
                    } else {
                        userNameField.setError(getString(R.string.error_empty_username));
                    }
                    userNameField.requestFocus();
                    return;
                } else {
                    if (userNameField.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) userNameField.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) userNameField.getParent()).setError(null);
                    } else {
                        userNameField.setError(null);
                    }
                }

                final String password = passwordField.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    if (passwordField.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) passwordField.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) passwordField.getParent()).setError(getString(R.string.error_empty_password));
                    } else {
                        passwordField.setError(getString(R.string.error_empty_password));
                    }
                    passwordField.requestFocus();
                    return;
                } else {
                    if (passwordField.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) passwordField.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) passwordField.getParent()).setError(null);
                    } else {
                        passwordField.setError(null);
                    }
                }

                final String clientName = clientNameField.getText().toString();
                if (TextUtils.isEmpty(clientName)) {
                    if (clientNameField.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) clientNameField.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) clientNameField.getParent()).setError(getString(R.string.error_empty_clientname));
                    } else {
                        clientNameField.setError(getString(R.string.error_empty_clientname));
                    }
                    clientNameField.requestFocus();
                    return;
                } else {
                    if (clientNameField.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) clientNameField.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) clientNameField.getParent()).setError(null);
                    } else {
                        clientNameField.setError(null);
                    }
                }

                // The request starts only from the dialog's authorized callback. If the dialog
                // reports finished instead, the activity closes with the result current at that
                // time.
                new ServiceDialog(Authorization.this)
                    .setOnAuthorized(new BaseAuthorizer.OnAuthCallback() {
                        @Override
                        public void onAuthorize() {
                            authorize(userName, password, clientName);
                        }
                    })
                    .setOnFinished(new BaseAuthorizer.OnAuthFinished() {
                        @Override
                        public void onFinished() {
                            finish();
                        }
                    })
                    .show();
            }
        });

        // Both a phone and a tablet header id are tried; setupSignUpLink skips whichever one the
        // layout lacks.
        try {
            setupSignUpLink(socialAccountAuthorization, R.id.sign_in_header);
            setupSignUpLink(socialAccountAuthorization, R.id.sign_in_header_tablet);
        } catch (Exception ex) {
        }

        // Recovery validates its own username field the same way, then runs the request on the
        // thread pool executor once the dialog authorizes.
        findViewById(R.id.recovery_btn_recovery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText control = (EditText) findViewById(R.id.recovery_user_name);
                final String userName = control.getText().toString();
                if (TextUtils.isEmpty(userName)) {
                    if (control.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) control.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) control.getParent()).setError(getString(R.string.error_empty_username));
                    } else {
                        control.setError(getString(R.string.error_empty_username));
                    }
                    control.requestFocus();
                    return;
                } else {
                    if (control.getParent() instanceof TextInputLayout) {
                        ((TextInputLayout) control.getParent()).setErrorEnabled(false);
                        ((TextInputLayout) control.getParent()).setError(null);
                    } else {
                        control.setError(null);
                    }
                }

                new ServiceDialog(Authorization.this)
                    .setOnAuthorized(new BaseAuthorizer.OnAuthCallback() {
                        @Override
                        public void onAuthorize() {
                            // The name goes to the constructor, which uses it to refill the
                            // sign-in field later, and to execute, where it becomes the request
                            // body.
                            new PasswordRecoveryTask(Authorization.this, userName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userName);
                        }
                    })
                    .setOnFinished(new BaseAuthorizer.OnAuthFinished() {
                        @Override
                        public void onFinished() {
                            finish();
                        }
                    }).show();

            }
        });
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher);

        TextView btnRecovery = (TextView) findViewById(R.id.authorization_btn_recovery);
        // Copies the typed username into the recovery field, slides left to the next child and
        // retitles the header; onBackPressed reverses this.
        btnRecovery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((EditText) findViewById(R.id.recovery_user_name)).setText(userNameField.getText());
                viewSwitcher.setInAnimation(Authorization.this, R.anim.slide_left_in);
                viewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_left_out);
                viewSwitcher.showNext();
                setHeaderTitle(getString(R.string.password_recovery));
            }
        });
        // Adds the underline flag while keeping the paint flags already set.
        btnRecovery.setPaintFlags(btnRecovery.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // With a server URL, the username takes plain text input, the password loses its compound
        // drawables and the recovery button is hidden.
        if (socialAccountAuthorization) {
            userNameField.setInputType(InputType.TYPE_CLASS_TEXT);
            userNameField.setHint(R.string.login_id);
            passwordField.setCompoundDrawables(null, null, null, null);
            findViewById(R.id.authorization_btn_recovery).setVisibility(View.GONE);
        }

        //default result
        setResult(RESULT_CANCELED);

        // initViews runs after all listeners and the default result are in place. The keyboard is
        // then requested visible for the window.
        initViews();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Sizes the window to its content: the taller of the social header and the main frame, plus
     * the scroll frame and form content, the status bar and a 25 dp margin. When the header height
     * is 0, the footer counts toward the frame. E.g. header 0, frame 400 and footer 100 give 500.
     * Adding content of 200 and 300, a status bar of 48 and 25 dp at density 2 (50) gives 1098.
     * The compound assignment truncates the float sum to int, and the height is applied only if it
     * is below the screen height.
     */
    @Override
    public final void adjustWindowHeight(WindowManager.LayoutParams windowParams, DisplayMetrics displayMetrics) {
        int headerHeight = getViewHeight(R.id.social_signin_header);
        int frameHeight = getViewHeight(R.id.main_frame);

        if (headerHeight == 0) {
            frameHeight += getViewHeight(R.id.footer_container);
        }

        windowParams.height = headerHeight > frameHeight ? headerHeight : frameHeight;
        windowParams.height += getContentHeight(R.id.main_scrool_frame) +
                getContentHeight(R.id.authorization_container) +
                getStatusBarHeight() + 25 * displayMetrics.density;

        if (windowParams.height < DisplayUtils.getScreenSize(this).y) {
            getWindow().setAttributes(windowParams);
        }
    }

    /**
     * Fills the given TextView with the sign-up HTML without underlines. Tapping the link opens
     * sign-up, passing any issues result from the intent, and closes this activity. The visibility
     * set last takes effect: hidden when a server URL was passed, shown otherwise. A missing view
     * is skipped.
     */
    public void setupSignUpLink(boolean socialAccountAuthorization, int textViewId) {
        TextView signUpLink = (TextView) findViewById(textViewId);
        if (signUpLink != null) {
            String html = getString(R.string.sign_up_now);
            Spannable linkText = (Spannable) Html.fromHtml(html);
            signUpLink.setText(URLSpanNoUnderline.removeUnderline(linkText));
            signUpLink.setMovementMethod(LinkTouchMethod.create(new LinkTouchMethod.OnLinkClickListener() {
                @Override
                public void onLinkClick() {
                    // getParcelableExtra returns null when the extra is absent, and that value
                    // goes straight to createSignUpIntent.
                    GetIssuesResponse issueResult = getIntent().getParcelableExtra("get_issues_result");
                    startActivity(PressReaderApp.App.getIntents().createSignUpIntent(issueResult));
                    finish();
                }
            }));
            signUpLink.setVisibility(PressReaderApp.App.account().isSocialEnabled() ? View.GONE : View.VISIBLE);

            String linkHtml = getString(R.string.sign_up_now);
            Spannable s = (Spannable) Html.fromHtml(linkHtml);
            signUpLink.setText(URLSpanNoUnderline.removeUnderline(s));
            signUpLink.setVisibility(socialAccountAuthorization ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called from onCreate and when onBackPressed returns from recovery, restoring the title that
     * the recovery button replaced.
     */
    private void updateTitle() {
        // The welcome title appears only with social sign-in on a large screen or bigger;
        // otherwise the sign-in title is used.
        setHeaderTitle(getString(DisplayUtils.screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE && socialSignIn ? R.string.welcome_to_pressreader : R.string.sing_in));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Provider sign-in screens report back here; the manager exists only with social sign-in.
        if (socialAuthManager != null) {
            socialAuthManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // From the recovery page, Back slides right to the previous child; from the form it
        // cancels and closes.
        if (viewSwitcher.getDisplayedChild() > 0) {
            viewSwitcher.setInAnimation(Authorization.this, R.anim.slide_right_in);
            viewSwitcher.setOutAnimation(Authorization.this, R.anim.slide_right_out);
            viewSwitcher.showPrevious();
            updateTitle();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The dialog can be cancelled with Back but not by outside taps. Cancelling stops the
            // password authorizer if one was started, then dismisses through
            // dismissProcessingDialog.
            case DIALOG_PROCESSING_ID: {
                Dialog dlg = AlertDialogs.createProgressDialog(this, "",
                    getString(R.string.dlg_processing), false, false);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (authorization != null) {
                            authorization.cancelTask();
                        }
                        dismissProcessingDialog();
                    }
                });

                dlg.setCancelable(true);
                dlg.setCanceledOnTouchOutside(false);

                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touches are compared with the decor view's hit rect. A press (ACTION_DOWN) outside it
        // cancels and finishes; other actions outside, and all touches inside, just pass through.
        // The event is still dispatched after finish is called.
        Rect dialog = new Rect();
        getWindow().getDecorView().getHitRect(dialog);
        if (!dialog.contains((int) event.getX(), (int) event.getY())) {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return super.dispatchTouchEvent(event);
            }
            setResult(RESULT_CANCELED);
            finish();
        }
        return super.dispatchTouchEvent(event);
    }

    public void authorize(String userName, String password, String clientId) {
        // Ignored once the activity is finishing, so a late dialog callback does not start a
        // request.
        if (!isFinishing()) {
            PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/authorize_button");
            // Replaces any earlier authorizer in the shared field, so cancel applies to the newest
            // attempt. Success sets RESULT_OK before finishAuthorization; failure leaves
            // RESULT_CANCELED but still closes.
            authorization = new ServiceAuthorizer(Authorization.this);
            authorization.listener = new ServiceAuthorizer.AuthListener() {
                @Override
                public void onAuthorizationResult(boolean success) {
                    if (success) {
                        setResult(RESULT_OK);
                        PressReaderApp.App.getAnalytics().trackPageView("/pressreader/authorize/authorize_button/successful");
                    }
                    finishAuthorization();
                }
            };
            authorization.setOnFinished(new BaseAuthorizer.OnAuthFinished() {
                @Override
                public void onFinished() {
                    finishAuthorization();
                }
            });
            // serviceId gets the SERVER_URL extra, which is null when none was passed, and no
            // extra bundle is sent.
            authorization.serviceId = this.serverUrl;
            authorization.authorizeWithBundle(userName, password, clientId, null);
        }
    }

    /**
     * Posted to the UI thread, since authorizer callbacks may arrive on another thread. The
     * payment flag wins over the local-store flag. Payment reopens the issue screen in a new task
     * with user_authorized set, local store opens the publications list, and otherwise the
     * activity just closes with the result set earlier.
     */
    public final void finishAuthorization() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getIntent().getBooleanExtra("return_to_payment", false)) {
                    startActivity(ReaderIntents.issueIntent(getIntent().<GetIssuesResponse>getParcelableExtra("get_issues_result"))
                        .putExtra("user_authorized", true)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                } else if (getIntent().getBooleanExtra("toLocalStore", false)) {
                    startActivity(PressReaderApp.App.getIntents().getPublicationsIntent());
                    finish();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * dismissDialog throws IllegalArgumentException when no dialog was ever shown for this id.
     * Dismissing without a prior show is therefore tolerated and only logged.
     */
    public final void dismissProcessingDialog() {
        try {
            dismissDialog(DIALOG_PROCESSING_ID);
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
