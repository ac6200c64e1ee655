/*
 * Sets up the form's toolbar and navigation, then fills a list from the intent's extras. Picking a
 * plan sets the result and finishes the screen. completeSetup runs last.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.registration.SubscriptionPlanAdapter;

import java.util.ArrayList;

/**
 * The list of subscription plans to choose from ("subscription_list"), the service's current
 * one ("selected_subscription", its id) marked. Choosing a plan returns RESULT_OK with the plan
 * as "selected_subscription".
 */
public class SubscriptionPlans extends AccountFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_plans);
        setToolbarTitle(getString(R.string.choose_your_plan));
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        setupNavigation();

        ArrayList<SubscriptionPlan> plans = getIntent().getParcelableArrayListExtra("subscription_list");
        RecyclerView list = (RecyclerView) findViewById(R.id.subscription_plans_list);
        // A LinearLayoutManager lays the plans out in one vertical column.
        list.setLayoutManager(new LinearLayoutManager(this));
        // With no "subscription_list" extra the adapter gets an empty list, never null. A missing
        // id extra is passed on as null.
        list.setAdapter(new SubscriptionPlanAdapter(plans != null ? plans : new ArrayList<SubscriptionPlan>(),
                getIntent().getStringExtra("selected_subscription"), new SubscriptionPlanAdapter.OnPlanSelectedListener() {
            @Override
            public void onPlanSelected(SubscriptionPlan plan) {
                // The same key carries the plan's id in and the whole plan out, so callers read
                // the result back as a parcelable.
                setResult(RESULT_OK, new Intent().putExtra("selected_subscription", plan));
                finish();
            }
        }));
        completeSetup();
    }
}
