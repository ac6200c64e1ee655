/*
 * Edits credit-card billing details in a form window. onCreate fills the fields from an optional
 * "billing_info" extra, sets up the expiration and country pickers, and wires focus hops between
 * fields. processBilling copies the views into the inherited registrationFields map and validates
 * it. It then calls LocalResourceChecker.updateBillingInfo on an io thread and handles the
 * response on the main thread. On success it merges all fields into the billing data and finishes
 * with result 1001 carrying that data; onDestroy unsubscribes any request still pending.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.catalog.CountryInfo;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.view.EditTextSpinner;
import com.evsanor.pressreader.android.view.LabeledEditTextLayout;

import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class BillingInfo extends AccountFormActivity {

    /**
     * Prefill data from the launching intent, or null. On success it is created if needed, updated
     * and returned to the caller under the same "billing_info" key.
     */
    RegistrationViewAnalyser.BillingInfoUiData billingInfo;
    /**
     * Created in onCreate; processBilling adds each request to it so onDestroy can cancel them
     * together.
     */
    protected CompositeSubscription subscriptions;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.billing_info);

        setToolbarTitle(getString(R.string.billing_information));
        setupToolbar((Toolbar) findViewById(R.id.toolbar));

        setupNavigation();

        setDoneButtonText(getString(R.string.abc_action_mode_done));

        rootView = findViewById(R.id.root_view);

        // Fills registrationFields with the field definitions; processBilling later looks up
        // entries there by view id.
        com.evsanor.pressreader.android.registration.RegistrationConfig.load(registrationFields, R.xml.registration_config_base);

        // May be null when the caller supplies nothing, which selects the else branch below.
        billingInfo = getIntent().getParcelableExtra("billing_info");

        CountrySelector.setup(this, rootView, R.id.user_credit_card_country);

        if (billingInfo != null) {
            // Ids whose stored text is copied straight into the labeled text views. The CVV is not
            // among them, so it starts empty even when data is given; country and expiry are set
            // separately below.
            int[] ccFields = {
                    R.id.payment_credit_card_holder,
                    R.id.payment_credit_card_number,
                    R.id.payment_credit_card_street,
                    R.id.payment_credit_card_city,
                    R.id.payment_credit_card_state,
                    R.id.payment_credit_card_zip
            };
            for (int ccViewId : ccFields) {
                ((LabeledEditTextLayout)findViewById(ccViewId)).getTextView().setText(billingInfo.values.get(ccViewId));
            }

            // Missing or non-numeric year or month strings become 0 through parseIntOr, for
            // example "" gives 0, which differs from the -1 passed when there is no prefill data
            // at all.
            RegistrationViewAnalyser.setupExpirationDate(
                    this,
                    rootView,
                    com.evsanor.pressreader.android.core.util.StringUtils.parseIntOr(billingInfo.values.get(R.id.payment_credit_card_expire_year), 0),
                    com.evsanor.pressreader.android.core.util.StringUtils.parseIntOr(billingInfo.values.get(R.id.payment_credit_card_expire_month), 0));

            // The stored country is matched case-insensitively against both ISO code and name. The
            // first match's index in getCountries() is used as the spinner position. With no match
            // the spinner keeps the selection CountrySelector.setup left.
            String currentCountry = RegistrationViewAnalyser.normalizeCountry(billingInfo.values.get(R.id.user_credit_card_country));
            List<CountryInfo> countries = RegistrationViewAnalyser.getCountries();

            for (int i = 0; i < countries.size(); i++) {
                if (countries.get(i).isoCode.equalsIgnoreCase(currentCountry) || countries.get(i).name.equalsIgnoreCase(currentCountry)) {
                    EditTextSpinner ccCountry = (EditTextSpinner) rootView.findViewById(R.id.user_credit_card_country);
                    ccCountry.setSelection(i);
                    break;
                }
            }

        } else {
            // -1 for both year and month marks a form with nothing to prefill.
            RegistrationViewAnalyser.setupExpirationDate(this, rootView, -1, -1);
        }

        findViewById(R.id.billing_info_process_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BillingInfo.this.processBilling();
            }
        });

        subscriptions = new CompositeSubscription();

        // For each listed field whose layout names a next-focus-down view, the keyboard action
        // moves focus there; the zip field is not listed.
        int[] focusNextFields = {R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_cvv, R.id.payment_credit_card_street, R.id.payment_credit_card_city, R.id.payment_credit_card_state};
        for (int id : focusNextFields) {
            LabeledEditTextLayout field = (LabeledEditTextLayout) findViewById(id);
            final int nextFocusId = field.getNextFocusDownId();
            if (nextFocusId != View.NO_ID) {
                field.getTextView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                        ((LabeledEditTextLayout) findViewById(nextFocusId)).getTextView().requestFocus();
                        // Returning false leaves the event unconsumed, so the text view's own
                        // action handling still runs after the focus move.
                        return false;
                    }
                });
            }
        }

        completeSetup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.unsubscribe();
    }

    @Override
    public final void adjustWindowHeight(WindowManager.LayoutParams windowLayoutParams, DisplayMetrics metrics) {
        // Example with density 2: child height 900 plus extra 100 gives 1000. A 1200 px screen
        // exceeds 1000 + 100, so the window gets 1000. A 1080 px screen gets WRAP_CONTENT.
        int height = ((ViewGroup)findViewById(R.id.billing_data)).getChildAt(0).getHeight() + getExtraHeight();
        windowLayoutParams.height = (metrics.heightPixels > height + 50.0f * metrics.density) ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(windowLayoutParams);
    }

    @Override
    protected final void processBilling() {
        // The card type is detected only when a number was entered. An unrecognised number marks
        // that field with an error and returns before anything is collected or sent.
        String cardNumber = getFieldText(R.id.payment_credit_card_number);
        if (!com.evsanor.pressreader.android.core.util.StringUtils.isBlank(cardNumber)) {
            String creditCardType = RegistrationViewAnalyser.detectCreditCardType(cardNumber);
            if (creditCardType == null) {
                RegistrationViewAnalyser.showFieldError(((LabeledEditTextLayout) findViewById(R.id.payment_credit_card_number)).getTextView(), getString(R.string.error_credit_card_number_not_match));
                return;
            }
            registrationFields.get(R.id.payment_credit_card_type).value = creditCardType;
        }
        // All fields are copied into registrationFields before they are checked and the request
        // is built, since validateFields and buildBillingParams read only from that map.
        collectTextFields(R.id.payment_credit_card_holder, R.id.payment_credit_card_number, R.id.payment_credit_cvv, R.id.payment_credit_card_street, R.id.payment_credit_card_city, R.id.payment_credit_card_state, R.id.payment_credit_card_zip);
        // Country and expiry values are read through RegistrationField.readFrom on the root view,
        // not through collectTextFields.
        registrationFields.get(R.id.user_credit_card_country).readFrom(rootView);
        registrationFields.get(R.id.payment_credit_card_expire_year).readFrom(rootView);
        registrationFields.get(R.id.payment_credit_card_expire_month).readFrom(rootView);
        // When validation fails nothing is sent and no progress is shown.
        if (RegistrationViewAnalyser.validateFields(this, rootView, RegistrationViewAnalyser.billingFieldIds, registrationFields)) {
            showProgress();

            // The request runs on the io scheduler and the result comes back on the main thread,
            // so the callback may update views and finish the activity.
            Subscription processBillingSubscription = Observable.create(new Observable.OnSubscribe<LocalResourceChecker.RegistrationResponse>() {
                @Override
                public final void call(Subscriber<? super LocalResourceChecker.RegistrationResponse> subscriber) {
                    subscriber.onNext(LocalResourceChecker.updateBillingInfo(RegistrationViewAnalyser.buildBillingParams(registrationFields)));
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<LocalResourceChecker.RegistrationResponse>() {
                @Override
                public final void call(LocalResourceChecker.RegistrationResponse registrationResponse) {
                    String error = null;
                    List<Pair<Integer, String>> errors = registrationResponse.errors;
                    // type holds the entered card number, used only to decide whether error 606
                    // counts.
                    String type = registrationFields.get(R.id.payment_credit_card_number).value;
                    // Every error counts, except error 606 (the card) when no card number was
                    // entered.
                    if (errors.size() > 0) {
                        // Only the last counted message is kept. Example: with a blank card
                        // number, errors [(606,"card"),(12,"zip")] give "zip". If every error is
                        // 606 and the number is blank, error stays null and the response is
                        // treated as success.
                        for (Pair<Integer, String> e : errors) {
                            if (e.first != 606 || !com.evsanor.pressreader.android.core.util.StringUtils.isBlank(type)) {
                                error = e.second;
                            }
                        }
                    } else if (registrationResponse.status == null || "ok".equals(registrationResponse.status.toLowerCase())) {
                        error = null;
                    } else {
                        error = registrationResponse.status;
                    }
                    hideProgress();
                    if (error != null) {
                        showError(error);
                    } else {
                        Logger.instance.log("BillingInfo", "CC info updated");
                        if (billingInfo == null) {
                            billingInfo = new RegistrationViewAnalyser.BillingInfoUiData(new HashMap<Integer, String>());
                        }
                        // Copies every entry of registrationFields, keyed by field id, including
                        // values not edited on this screen.
                        for (int i = 0; i < registrationFields.size(); i++) {
                            RegistrationField f = registrationFields.valueAt(i);
                            billingInfo.values.put(f.id, f.value);
                        }
                        android.content.Intent data = new android.content.Intent();
                        data.putExtra("billing_info", billingInfo);
                        setResult(1001, data);
                        finish();
                    }
                }
            });

            // Registered so onDestroy's unsubscribe stops the callback from running on a destroyed
            // activity.
            subscriptions.add(processBillingSubscription);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // The decor view's hit rectangle is compared with the event's x and y to tell whether the
        // touch falls inside the dialog window.
        Rect dialogRect = new Rect();
        getWindow().getDecorView().getHitRect(dialogRect);
        // A press outside the dialog window is not dispatched; it only hides the keyboard
        if (!dialogRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
            // Only ACTION_DOWN outside the window is swallowed; other actions outside it still go
            // to super. The keyboard is hidden only when keyboardShown is set.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                if (keyboardShown) {
                    ((InputMethodManager) PressReaderApp.App.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
                }
                return false;
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
