package com.evsanor.pressreader.android.registration;

import android.os.Handler;

import com.evsanor.pressreader.android.core.GetIssuesResponse;

/**
 * The payment options of the new registration flow, where choosing a plan or a purchase asks the
 * user to sign in first: the list has no separate sign-in row.
 */
public class AuthenticatedPlanRegistrationAdapter extends PlanRegistrationAdapter {

    public AuthenticatedPlanRegistrationAdapter(Handler handler, SubscriptionPlan selectedPlan, GetIssuesResponse issues) {
        super(handler, selectedPlan, issues);
    }

    /**
     * The superclass constructor calls this, so it must not read fields of this class, which are
     * not yet set then.
     */
    @Override
    protected boolean offersSignIn() {
        return false;
    }
}
