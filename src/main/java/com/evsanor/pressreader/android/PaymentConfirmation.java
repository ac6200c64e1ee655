/*
 * onCreate fills the issue and price from the intent extras and shows the card from billingInfo,
 * the one piece of state the paths share. The card button, and the pay button while no card is
 * known, open BillingInfo with the current details; a result from it replaces billingInfo and
 * redraws the card. With a card, paying builds the issue id from the extras and hands the order to
 * IssueOrderHelper, closing the screen only when the order succeeds.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;

/**
 * Confirms buying one issue by card: the issue ("selected_cid", "selected_title",
 * "selected_date" as yyyy-MM-dd, "selected_price") of the service ("extra_service") and the card
 * of the account's billing details ("billing_info"). Without a card, or to change it, the billing
 * details form (BillingInfo) opens; paying orders the issue, and the server charges the card.
 * A completed order returns RESULT_OK.
 */
public class PaymentConfirmation extends AccountFormActivity {
    /** BillingInfo's request and result code. */
    private static final int BILLING_INFO = 1001;

    /**
     * Null when the intent carried no billing details; its values map holds form fields keyed by
     * their view ids, such as the card number and type.
     */
    private RegistrationViewAnalyser.BillingInfoUiData billingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_confirmation);
        setToolbarTitle(getString(R.string.payment_confirmation));
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        setupNavigation();

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.payment_confirmation_issue)).setText(getString(R.string.payment_confirmation_issue,
                intent.getStringExtra("selected_title"), intent.getStringExtra("selected_date")));
        ((TextView) findViewById(R.id.payment_confirmation_price)).setText(intent.getStringExtra("selected_price"));
        billingInfo = intent.getParcelableExtra("billing_info");
        showCard();

        findViewById(R.id.payment_confirmation_card_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editBillingInfo();
            }
        });
        findViewById(R.id.payment_confirmation_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paying without a card number opens the billing form instead of ordering.
                if (getCardNumber() == null) {
                    editBillingInfo();
                } else {
                    order();
                }
            }
        });
        completeSetup();
    }

    private String getCardNumber() {
        // Null both when there are no billing details and when they hold no card number.
        return billingInfo != null ? billingInfo.values.get(R.id.payment_credit_card_number) : null;
    }

    /** The card paid with: its type and last four digits. */
    private void showCard() {
        String number = getCardNumber();
        TextView card = (TextView) findViewById(R.id.payment_confirmation_card);
        if (number == null) {
            card.setText(R.string.payment_confirmation_no_card);
        } else {
            // Spaces and dashes are dropped before taking the last four, so "1234 5678-9012 3456"
            // gives "3456"; a shorter number such as "12" is shown whole, as Math.max keeps the
            // start at 0.
            String digits = number.replaceAll("[ -]", "");
            card.setText(getString(R.string.payment_confirmation_card, billingInfo.values.get(R.id.payment_credit_card_type),
                    digits.substring(Math.max(0, digits.length() - 4))));
        }
    }

    private void editBillingInfo() {
        startActivityForResult(new Intent(this, BillingInfo.class).putExtra("billing_info", billingInfo), BILLING_INFO);
    }

    private void order() {
        Intent intent = getIntent();
        Service service = (Service) intent.getSerializableExtra("extra_service");
        // A sign-in since the payment screen opened replaced the service's account: that one pays.
        if (ServiceRegistry.get(service.name) != null) {
            service = ServiceRegistry.get(service.name);
        }
        IssueOrderHelper helper = new IssueOrderHelper(this);
        // The issue id is the cid followed by the date without dashes, so cid "X" with
        // "yyyy-MM-dd" gives "XyyyyMMdd".
        helper.setIssue(intent.getStringExtra("selected_cid") + intent.getStringExtra("selected_date").replace("-", ""), service);
        // Only a successful order sets RESULT_OK and closes the screen; on failure the screen
        // stays open for another try.
        helper.resultListener = new IssueOrderHelper.CompletionListener() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
        helper.startOrder(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The billing form must return BILLING_INFO (1001) as its result code, not RESULT_OK, with
        // the details in "billing_info"; any other result keeps the current card.
        if (requestCode == BILLING_INFO && resultCode == BILLING_INFO && data != null) {
            billingInfo = data.getParcelableExtra("billing_info");
            showCard();
        }
    }
}
