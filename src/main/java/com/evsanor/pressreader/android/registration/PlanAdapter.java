/*
 * Feeds a ListView one row per subscription plan; getCount, getItem and getPlan all read the same
 * plan list, and each row is inflated new and filled from that plan's fields.
 */
package com.evsanor.pressreader.android.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

/**
 * Lists subscription plans in a ListView, one subscription_plan row each (title, price, back
 * issues, automatic downloads and the "popular" badge).
 */
public class PlanAdapter extends BaseAdapter {
    protected List<SubscriptionPlan> plans;
    protected LayoutInflater inflater;
    private final Context context;

    public PlanAdapter(Context context, List<SubscriptionPlan> plans) {
        this.context = context;
        this.plans = plans;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return plans.size();
    }

    public SubscriptionPlan getPlan(int position) {
        return plans.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getPlan(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so a plan's id changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of filling convertView, so scrolling builds
        // a fresh view for each position shown.
        return createView(getPlan(position));
    }

    /** A new row showing the plan. */
    public View createView(SubscriptionPlan plan) {
        // With no parent given, the root's layout parameters from the layout file are not applied
        // here.
        View view = inflater.inflate(R.layout.subscription_plan, null);
        ((TextView) view.findViewById(R.id.subscription_title)).setText(plan.title);
        ((TextView) view.findViewById(R.id.subscription_price)).setText(plan.price);
        ((TextView) view.findViewById(R.id.subscription_back_issues)).setText(context.getString(R.string.registration_plan_access_to_back_issues_format, plan.backIssues));
        ((TextView) view.findViewById(R.id.subscription_auto_downloads)).setText(plan.autoDownloads);
        // GONE rather than INVISIBLE, so rows without the badge keep no empty space for it.
        view.findViewById(R.id.subscription_popular).setVisibility(plan.isPopular() ? View.VISIBLE : View.GONE);
        return view;
    }
}
