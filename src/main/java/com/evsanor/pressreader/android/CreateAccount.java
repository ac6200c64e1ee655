/*
 * Runs the sign-up form. onCreate builds the agreement text and sign-in link, wires the
 * email-preference checkboxes and loads the field definitions. register copies the form into
 * registrationFields, validates four text fields and calls LocalResourceChecker.createAccount on
 * an io thread. An "ok" status signs in through ServiceAuthorizer with the same email and
 * password, and its result goes to finishRegistration. That method returns RESULT_OK to a payment
 * flow, closes quietly, or shows an account-created dialog leading to the publications screen;
 * onDestroy unsubscribes any pending request.
 */
package com.evsanor.pressreader.android;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.util.ApiResponse;
import com.evsanor.pressreader.android.core.util.LinkTouchMethod;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.AccountCreatedDialog;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.util.Locale;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class CreateAccount extends AccountFormActivity {

    protected CheckBox emailPromoBox;
    protected CheckBox emailServiceBox;
    protected CheckBox emailCommunicationBox;
    /**
     * Built on the first register call and reused. Each subscription runs createAccount again,
     * because Observable.create calls its OnSubscribe once per subscriber.
     */
    protected Observable<ApiResponse> registrationRequest;
    /**
     * Created in onCreate; register adds each request so onDestroy can cancel them together.
     */
    protected CompositeSubscription subscriptions;
    /**
     * Read from the "return_to_payment" extra. It is set after the link listener is created, but
     * the listener reads it only at click time.
     */
    private boolean returnToPayment;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.create_account);

        setToolbarTitle(getString(R.string.sign_up));
        setupToolbar((Toolbar) findViewById(R.id.toolbar));

        // LinkMovementMethod makes links inside the HTML agreement text clickable; removeUnderline
        // restyles those link spans.
        TextView gdpTxt = (TextView) findViewById(R.id.user_agree_text);
        gdpTxt.setMovementMethod(LinkMovementMethod.getInstance());
        gdpTxt.setText(URLSpanNoUnderline.removeUnderline((Spannable) Html.fromHtml(getString(R.string.registration_agree_text))));

        TextView alreadyHasAccountTxt = (TextView) findViewById(R.id.create_user_header);
        // The header link closes this screen and opens sign-in. When returning to payment, this
        // intent's extras are copied onto the sign-in intent so that screen receives the same
        // flags.
        alreadyHasAccountTxt.setMovementMethod(LinkTouchMethod.create(new LinkTouchMethod.OnLinkClickListener() {
            @Override
            public final void onLinkClick() {
                finish();
                Intent it = PressReaderApp.App.getIntents().createSignInIntent(false, null);
                if (returnToPayment) {
                    it.putExtras(getIntent().getExtras());
                }
                CreateAccount.this.startActivity(it);
            }
        }));
        alreadyHasAccountTxt.setText(URLSpanNoUnderline.removeUnderline((Spannable) Html.fromHtml(getString(R.string.sign_in_now))));

        ((CheckBox) findViewById(R.id.user_email_promo)).setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>", getString(R.string.email_communication_promo), getResources().getColor(android.R.color.secondary_text_dark), getString(R.string.email_communication_promo_description))));

        ((CheckBox) findViewById(R.id.user_email_service)).setText(Html.fromHtml(String.format(Locale.US, "%s<br/><font color=\"%s\">%s</font>", getString(R.string.email_communication_account), getResources().getColor(android.R.color.secondary_text_dark), getString(R.string.email_communication_account_description))));

        findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                register();
            }
        });

        // The arrow may be absent from the layout. When present, it toggles the promo container
        // and rotates the arrow 0 to 180 degrees when showing and back when hiding, over 200 ms.
        final ImageView arrow = (ImageView) findViewById(R.id.user_email_communication_arrow);
        if (arrow != null) {
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    View promoContainer = findViewById(R.id.email_promo_container);
                    // show is true when the container is currently hidden, so each tap flips
                    // visibility.
                    boolean show = promoContainer.getVisibility() == View.GONE;
                    promoContainer.setVisibility(show ? View.VISIBLE : View.GONE);

                    ObjectAnimator rotation = ObjectAnimator.ofFloat(arrow, "rotation", show ? 0 : 180, show ? 180 : 0);
                    rotation.setDuration(200);
                    rotation.start();
                }
            });
        }

        returnToPayment = getIntent().getBooleanExtra("return_to_payment", false);

        emailPromoBox = (CheckBox) findViewById(R.id.user_email_promo);
        emailServiceBox = (CheckBox) findViewById(R.id.user_email_service);
        emailCommunicationBox = (CheckBox) findViewById(R.id.user_email_communication);
        // The master box may be absent; the child listeners are set only when it exists, since
        // they write to it. Checking the master checks both children, but unchecking it leaves the
        // children unchanged.
        if (emailCommunicationBox != null) {
            emailCommunicationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (checked) {
                        // Checking the children fires their listeners, which leave the master
                        // checked because at least one child is now checked.
                        emailPromoBox.setChecked(true);
                        emailServiceBox.setChecked(true);
                    }
                }
            });
            emailPromoBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The master box is cleared only after both child boxes are unchecked.
                    boolean anySelected = emailPromoBox.isChecked() || emailServiceBox.isChecked();
                    if (!anySelected) {
                        emailCommunicationBox.setChecked(false);
                    }
                }
            });
            emailServiceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    boolean anySelected = emailPromoBox.isChecked() || emailServiceBox.isChecked();
                    if (!anySelected) {
                        emailCommunicationBox.setChecked(false);
                    }
                }
            });
        }

        subscriptions = new CompositeSubscription();

        // register later collects into and validates registrationFields, so the definitions are
        // loaded here first.
        com.evsanor.pressreader.android.registration.RegistrationConfig.load(registrationFields, R.xml.registration_config_base);

        // With "authorized_on_other_host", two messages appear in sequence. The first names the
        // "preferred_service" extra, and its Runnable shows the second when it is done.
        if (getIntent().getBooleanExtra("authorized_on_other_host", false)) {
            showMessage("", getString(R.string.authorized_at, getIntent().getStringExtra("preferred_service")), new Runnable() {
                @Override
                public final void run() {
                    showMessage("", getString(R.string.authorization_text, "newsportal.example"), null);
                }
            });
        }

        completeSetup();

        // Asks for the soft keyboard to be shown when the window opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    @Override
    public final void adjustWindowHeight(WindowManager.LayoutParams windowLayoutParams, DisplayMetrics metrics) {
        // Uses the same rule as the billing form: the exact content height when the screen is more
        // than 50 dp taller than it, otherwise WRAP_CONTENT. Example at density 3: 1500 + 150 =
        // 1650 fits a 1920 px screen, so 1500 is used.
        int height = ((ViewGroup)findViewById(R.id.registration_data)).getChildAt(0).getHeight() + getExtraHeight();
        windowLayoutParams.height = (metrics.heightPixels > height + 50.0f * metrics.density) ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(windowLayoutParams);
    }

    public final void register() {
        // Only the two child checkboxes are collected; the master box matters only through its
        // effect on them.
        collectTextFields(R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name);
        collectCheckBox(R.id.user_email_promo);
        collectCheckBox(R.id.user_email_service);

        // Only the four text fields are validated; checkbox values pass through as collected. On
        // failure nothing is sent and no progress is shown.
        if (RegistrationViewAnalyser.validateFields(this, findViewById(R.id.root_view), new int[]{R.id.user_email, R.id.user_pwd, R.id.user_first_name, R.id.user_last_name}, registrationFields)) {
            showProgress();
            if (registrationRequest == null) {
                registrationRequest = Observable.create(new Observable.OnSubscribe<ApiResponse>() {
                    @Override
                    public final void call(Subscriber<? super ApiResponse> subscriber) {
                        try {
                            // Exceptions become onError, which the subscriber below shows as an
                            // error.
                            subscriber.onNext(LocalResourceChecker.createAccount(registrationFields));
                        }
                        catch (Exception exception) {
                            subscriber.onError(exception);
                        }
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
            // Each call subscribes anew, sending a fresh createAccount request.
            Subscription registerSubscription = registrationRequest.subscribe(new Subscriber<ApiResponse>() {
                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onError(Throwable throwable) {
                    // Any exception, whatever its cause, ends with the generic connection error
                    // after the progress indicator is removed.
                    hideProgress();
                    showError(getString(R.string.error_connection));
                }

                @Override
                public final void onNext(ApiResponse apiResponse) {
                    // A null response gives an empty status, which fails the "ok" check and
                    // reaches showError with "". Any status starting with "ok" in any case counts
                    // as success, for example "OK".
                    String status = apiResponse == null ? "" : apiResponse.getNode("status").value;
                    if (status.toLowerCase().startsWith("ok")) {
                        // The listener passes the sign-in result to finishRegistration. The
                        // onFinished callback removes the progress indicator when authorization
                        // ends.
                        ServiceAuthorizer serviceAuthorizer = new ServiceAuthorizer(CreateAccount.this);
                        serviceAuthorizer.listener = new ServiceAuthorizer.AuthListener() {
                            @Override
                            public final void onAuthorizationResult(boolean success) {
                                finishRegistration(success);
                            }
                        };
                        serviceAuthorizer.setOnFinished(new ServiceAuthorizer.OnAuthFinished() {
                            @Override
                            public final void onFinished() {
                                hideProgress();
                            }
                        });
                        // Signs in with the email and password that were just registered, as this
                        // device's client name; success or failure is handed to finishRegistration.
                        serviceAuthorizer.authorizeWithBundle(registrationFields.get(R.id.user_email).value, registrationFields.get(R.id.user_pwd).value, PressReaderApp.App.config.clientName, null);
                    } else {
                        // A non-ok status string is shown to the user as the error text.
                        hideProgress();
                        showError(status);
                    }
                }
            });
            // Registered so onDestroy's unsubscribe stops delivery to a destroyed activity.
            subscriptions.add(registerSubscription);
        }
    }

    @Override
    public final void cancelAndFinish() {
        // The Observable returned by unsubscribeOn is discarded, so this does not change any
        // subscription already running.
        if (registrationRequest != null) {
            registrationRequest.unsubscribeOn(AndroidSchedulers.mainThread());
        }
        finish();
    }

    protected final void finishRegistration(final boolean success) {
        // Only checked for null, to decide whether the screen closes without a confirmation.
        GetIssuesResponse getIssuesResult = getIntent().getParcelableExtra("get_issues_result");
        hideProgress();
        // The order matters: return to payment with RESULT_OK, else silently close when
        // launched with an issues result, else show a confirmation.
        if (returnToPayment) {
            setResult(RESULT_OK);
            finish();
        } else if (getIssuesResult != null) {
            finish();
        } else {
            // The dialog work is posted with runOnUiThread, so it runs on the main thread
            // whichever thread calls finishRegistration.
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (success) {
                        CreateAccount.this.hideProgress();
                        // When the account-created image file exists locally, a non-cancellable
                        // AccountCreatedDialog shows it and finishes the activity on close.
                        // Otherwise a plain alert is used.
                        boolean imageExist = ResourceUrl.accountCreatedImage.getFile().exists();
                        if (imageExist) {
                            AccountCreatedDialog msgDialog = new AccountCreatedDialog(CreateAccount.this, ResourceUrl.accountCreatedImage.getFile().getAbsolutePath());
                            msgDialog.setCanceledOnTouchOutside(false);
                            msgDialog.setCancelable(false);
                            msgDialog.settings.finishOnClose = true;
                            msgDialog.show();
                        } else {
                            // Both the OK button and cancelling the alert open the publications
                            // screen and close this one.
                            final Intent getIssues = PressReaderApp.App.getIntents().getPublicationsIntent();
                            AlertDialog.Builder b = new AlertDialog.Builder(CreateAccount.this);
                            b.setMessage(PressReaderApp.App.getString(R.string.account_created))
                                    .setCancelable(true)
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialogInterface) {
                                            startActivity(getIssues);
                                            finish();
                                        }
                                    })
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialogInterface, int i) {
                                            startActivity(getIssues);
                                            finish();
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        // A failed sign-in after registration just closes the form, with no
                        // message shown here.
                        finish();
                    }
                }
            });
        }
    }
}
