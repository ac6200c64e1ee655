/*
 * Lists subscription plans with one extra divider row placed before the last plans, where
 * SubscriptionPlan.getDividerCount gives the number of plans after the divider. Row positions are
 * mapped onto plan indexes around the divider, the divider row cannot be selected, and the row at
 * selectedPosition gets a green background.
 */
package com.evsanor.pressreader.android.subscription;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.registration.PlanAdapter;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.util.List;

public final class PlanListAdapter extends PlanAdapter {

	public PlanListAdapter(Context context, List<SubscriptionPlan> plans) {
		super(context, plans);
	}

	/**
	 * -1 means no row is highlighted.
	 */
	public int selectedPosition = -1;

	private int dividerCount = SubscriptionPlan.getDividerCount();
	/**
	 * Field initializers run after the super constructor, so plans is already set. Example: 5
	 * plans with a divider count of 2 put the divider at position 3, rows 0 to 2 show plans 0 to
	 * 2, rows 4 and 5 show plans 3 and 4, and the count is 6.
	 */
	private int dividerPosition = plans.size() - dividerCount;

	@Override
	public boolean isEnabled(int position) {
		// Disables the divider row, where getPlan returns null, and any position past the end.
		return position < getCount() && getPlan(position) != null;
	}

	@Override
	public int getCount() {
		int count = plans.size();
		// The divider row is counted only when dividerCount is positive.
		return dividerCount > 0 ? count + 1 : count;
	}

	// The divider row has no plan; rows after it are shifted by one
	@Override
	public SubscriptionPlan getPlan(int position) {
		if (position < dividerPosition) {
			return plans.get(position);
		} else if (position == dividerPosition) {
			return null;
		} else {
			return plans.get(position - 1);
		}
	}

	@Override
	public Object getItem(int position) {
		return getPlan(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SubscriptionPlan plan = getPlan(position);

		View v;

		if (plan == null) {
			// The divider layout is inflated fresh each time, without reusing convertView.
			v = inflater.inflate(R.layout.registration_plan_print_sub_divider, null);
		} else {
			v = createView(plan);
			int backgroundResId = selectedPosition == position ? R.color.green : R.color.transparent;
			v.setBackgroundResource(backgroundResId);
		}

		return v;
	}

}
