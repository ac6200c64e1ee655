package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.BillingInfo;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.subscription.PlanListAdapter;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * The registration steps, in viewFlipper; Back steps through them with goBack().
 * <p>
 * At a first start (ReaderIntents.getStartIntent()) it is a welcome page, then the app's service
 * is set up through ServiceAuthorizer (the device registers, or the user signs in), and the screen
 * named by "next_activity_class_name" opens, else the start screen the settings name.
 * <p>
 * With a plan ("selected_subscription", from ReaderIntents.registration) it registers a
 * subscription to a plan of the service ("extra_service"): the service's plans, the chosen one
 * marked, then the plan with the card it is paid by ("billing_info"; the billing details form
 * adds or changes it) and a subscribe button. A subscription the server took ends the activity
 * with RESULT_OK.
 */
public class RegistrationFragment extends Fragment {
    /** BillingInfo's request and result code. */
    private static final int BILLING_INFO = 1001;

    /**
     * goBack() steps this flipper back, in either mode.
     */
    public ViewFlipper viewFlipper;
    private ServiceAuthorizer authorizer;
    private SubscriptionPlan plan;
    private RegistrationViewAnalyser.BillingInfoUiData billingInfo;
    private View planView;
    /**
     * The latest Rx request, either the plan list or the subscription. It is unsubscribed with the
     * view, so its callback never touches views that are gone.
     */
    private Subscription request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // A plan in the arguments picks the plan steps; without one, the welcome page is shown.
        plan = args != null ? (SubscriptionPlan) args.getParcelable("selected_subscription") : null;
        if (plan != null) {
            // May be null. Then no card is shown, and subscribe opens the billing form first.
            billingInfo = args.getParcelable("billing_info");
            return createPlanView(inflater, container);
        }
        View view = inflater.inflate(R.layout.registration_fragment, container, false);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.registration_flipper);
        view.findViewById(R.id.registration_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                authorize();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        if (request != null) {
            request.unsubscribe();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the sign-in the service dialog led to: the signed-in service is set up.
        if (authorizer != null && ServiceRegistry.getCurrent() != null) {
            authorizer.startAuthorization();
        }
    }

    /** Sets up the app's service; the listener hears true once it is set up, for a new device as for a service set up before. */
    void authorize() {
        authorizer = new ServiceAuthorizer(getActivity());
        // The result flag is not read: any result opens the next screen.
        authorizer.listener = new ServiceAuthorizer.AuthListener() {
            @Override
            public void onAuthorizationResult(boolean success) {
                openNextScreen();
            }
        };
        authorizer.startAuthorization();
    }

    /** The extras that brought the user here go on to the next screen. */
    void openNextScreen() {
        Activity activity = getActivity();
        // The result can come after the fragment left its activity, or while the activity is
        // finishing. Then nothing starts.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Bundle args = getArguments();
        String next = args != null ? args.getString("next_activity_class_name") : null;
        if (TextUtils.isEmpty(next)) {
            next = PressReaderApp.App.getUserSettings().getStartScreen();
        }
        // next is a class name within this app's package.
        Intent intent = new Intent().setClassName(activity, next);
        if (args != null) {
            // The same extras go on, so the next screen sees what brought the user here.
            intent.putExtras(args);
        }
        activity.startActivity(intent);
        // Finished, so Back from the next screen does not return to registration.
        activity.finish();
    }

    public void goBack() {
        viewFlipper.showPrevious();
    }

    /** The plan steps: the list of plans (page 0), then the chosen plan and its payment (page 1). */
    private View createPlanView(LayoutInflater inflater, ViewGroup container) {
        planView = inflater.inflate(R.layout.registration_plan, container, false);
        viewFlipper = (ViewFlipper) planView.findViewById(R.id.registration_flipper);
        final ListView list = (ListView) planView.findViewById(R.id.registration_plans);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlanListAdapter adapter = (PlanListAdapter) parent.getAdapter();
                SubscriptionPlan chosen = adapter.getPlan(position);
                // Rows without a plan do nothing.
                if (chosen != null) {
                    adapter.selectedPosition = position;
                    adapter.notifyDataSetChanged();
                    // The new plan is shown before page 1 comes in, so the page never shows the
                    // old one.
                    plan = chosen;
                    showPlan();
                    viewFlipper.showNext();
                }
            }
        });
        // The plans are fetched off the main thread and delivered on it, since the callback
        // changes views.
        request = SubscriptionPlan.fetchPlans()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<SubscriptionPlan>>() {
                    @Override
                    public void call(List<SubscriptionPlan> plans) {
                        PlanListAdapter adapter = new PlanListAdapter(getActivity(), plans);
                        for (int i = 0; i < adapter.getCount(); i++) {
                            // The plan from the arguments is marked by id. If no row matches, the
                            // adapter keeps its own selection.
                            if (adapter.getPlan(i) != null && adapter.getPlan(i).id.equals(plan.id)) {
                                adapter.selectedPosition = i;
                            }
                        }
                        list.setAdapter(adapter);
                        planView.findViewById(R.id.registration_plans_loading).setVisibility(View.GONE);
                    }
                });

        planView.findViewById(R.id.registration_plan_card_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editBillingInfo();
            }
        });
        planView.findViewById(R.id.registration_plan_subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a card number, subscribing first asks for billing details.
                if (getCardNumber() == null) {
                    editBillingInfo();
                } else {
                    subscribe();
                }
            }
        });
        // Page 1 is filled from the plan in the arguments before it is shown.
        showPlan();
        // The chosen plan is offered at once; Back leads to the other plans.
        viewFlipper.setDisplayedChild(1);
        return planView;
    }

    private String getCardNumber() {
        // The form's values are keyed by the view id of their field.
        return billingInfo != null ? billingInfo.values.get(R.id.payment_credit_card_number) : null;
    }

    /** The chosen plan and the card it is paid by. */
    private void showPlan() {
        ((TextView) planView.findViewById(R.id.registration_plan_title)).setText(plan.title);
        ((TextView) planView.findViewById(R.id.registration_plan_price)).setText(plan.price);
        TextView card = (TextView) planView.findViewById(R.id.registration_plan_card);
        String number = getCardNumber();
        if (number == null) {
            card.setText(R.string.payment_confirmation_no_card);
        } else {
            // Spaces and dashes are dropped, then the last four digits are shown: "1234 5678-9012
            // 3456" gives "3456". Fewer than four digits are shown whole.
            String digits = number.replaceAll("[ -]", "");
            card.setText(getString(R.string.payment_confirmation_card, billingInfo.values.get(R.id.payment_credit_card_type),
                    digits.substring(Math.max(0, digits.length() - 4))));
        }
    }

    private void editBillingInfo() {
        // The form starts with the current details, or with none when billingInfo is null.
        startActivityForResult(new Intent(getActivity(), BillingInfo.class).putExtra("billing_info", billingInfo), BILLING_INFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BillingInfo answers with its request code as the result code. Any other result, such as
        // a cancel, leaves the card as it was.
        if (requestCode == BILLING_INFO && resultCode == BILLING_INFO && data != null) {
            billingInfo = data.getParcelableExtra("billing_info");
            showPlan();
        }
    }

    /** Asks the server for the subscription, paid by the account's card. */
    private void subscribe() {
        // The arguments must hold "extra_service" in this mode. Its name is the key for the
        // registry lookup.
        Service given = (Service) getArguments().getSerializable("extra_service");
        // A sign-in since the payment screen opened replaced the service's account: that one pays.
        final Service service = ServiceRegistry.get(given.name) != null ? ServiceRegistry.get(given.name) : given;
        final String planId = plan.id;
        // Disabled so that a second tap cannot send a second request while one is running. It is
        // enabled again when the answer arrives.
        planView.findViewById(R.id.registration_plan_subscribe).setEnabled(false);
        request = Observable.fromCallable(new Callable<LocalResourceChecker.RegistrationResponse>() {
            @Override
            public LocalResourceChecker.RegistrationResponse call() {
                return LocalResourceChecker.registerSubscription(service, planId);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<LocalResourceChecker.RegistrationResponse>() {
                    @Override
                    public void call(LocalResourceChecker.RegistrationResponse response) {
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }
                        planView.findViewById(R.id.registration_plan_subscribe).setEnabled(true);
                        // The first error's text wins. Without errors, a status of "ok" in any
                        // case means success, and any other status is shown as the message.
                        String error = !response.errors.isEmpty() ? response.errors.get(0).second
                                : "ok".equalsIgnoreCase(response.status) ? null : response.status;
                        if (error == null) {
                            // RESULT_OK tells the screen that started this one that the
                            // subscription went through.
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                        } else {
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.error_dialog_title)
                                    .setMessage(error)
                                    .setPositiveButton(R.string.btn_ok, null)
                                    .show();
                        }
                    }
                });
    }
}
