/*
 * Builds a selectable list of subscription plans framed by a header label and a footer label.
 * Position 0 is the header, positions 1 to n are the plans at list index position - 1, and
 * position n + 1 is the footer. Binding a plan row highlights the plan whose id equals
 * selectedPlanId and sends taps to the listener. The adapter never changes selectedPlanId itself,
 * so a caller that wants the highlight to move must rebuild or update the adapter.
 */
package com.evsanor.pressreader.android.registration;

import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.core.utils.DisplayUtils;

import java.util.List;

public final class SubscriptionPlanAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Package-private and read only when a row is clicked, so replacing it also affects rows that
     * are already bound.
     */
    OnPlanSelectedListener listener;
    private List<SubscriptionPlan> plans;
    /**
     * Set only by the constructor and compared with plan.id using equals, so a null value
     * highlights no plan.
     */
    private String selectedPlanId;

    public SubscriptionPlanAdapter(List<SubscriptionPlan> plans, String selectedPlan, OnPlanSelectedListener listener) {
        this.plans = plans;
        this.listener = listener;
        this.selectedPlanId = selectedPlan;
    }

    // Position 0 is the header (type 2), then one row per plan (type 0), then the footer (type 1).
    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 2;
        }
        // With 3 plans, positions 1 to 3 give type 0 and position 4 gives type 1.
        if (position <= this.plans.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new PlanViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_plan, parent, false));
        }
        // Header and footer share FooterViewHolder around a bare TextView, and only the style
        // differs: type 1 gets the footer style and any other non-plan type gets the header style.
        return new FooterViewHolder(new TextView(new ContextThemeWrapper(parent.getContext(), viewType == 1 ? R.style.ProductsFooter : R.style.ProductsHeader)));
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlanViewHolder) {
            // Subtracts 1 because the header occupies position 0.
            final SubscriptionPlan plan = this.plans.get(position - 1);
            PlanViewHolder planHolder = (PlanViewHolder) holder;
            planHolder.titleView.setText(plan.title);
            planHolder.backIssuesView.setText(PressReaderApp.App.getString(R.string.registration_plan_access_to_back_issues_format, plan.backIssues));
            planHolder.autoDownloadsView.setText(plan.autoDownloads);
            planHolder.priceView.setText(plan.price);
            planHolder.popularView.setVisibility(plan.isPopular() ? View.VISIBLE : View.GONE);
            boolean isSelected = plan.id.equals(this.selectedPlanId);
            planHolder.rootView.setBackgroundResource(isSelected ? R.drawable.payment_product_selected_bg : R.drawable.payment_product_bg);
            // Before a row is whitened, each text view's current colour is saved in its tag so a
            // later unselected bind of this recycled holder can restore it.
            if (isSelected) {
                planHolder.titleView.setTag(Integer.valueOf(planHolder.titleView.getCurrentTextColor()));
                planHolder.backIssuesView.setTag(Integer.valueOf(planHolder.backIssuesView.getCurrentTextColor()));
                planHolder.autoDownloadsView.setTag(Integer.valueOf(planHolder.autoDownloadsView.getCurrentTextColor()));
                planHolder.priceView.setTag(Integer.valueOf(planHolder.priceView.getCurrentTextColor()));
                planHolder.autoDownloadsLabelView.setTag(Integer.valueOf(planHolder.autoDownloadsLabelView.getCurrentTextColor()));
                planHolder.backIssuesLabelView.setTag(Integer.valueOf(planHolder.backIssuesLabelView.getCurrentTextColor()));
                planHolder.titleView.setTextColor(PressReaderApp.App.getResources().getColor(R.color.white));
                planHolder.backIssuesView.setTextColor(PressReaderApp.App.getResources().getColor(R.color.white));
                planHolder.autoDownloadsView.setTextColor(PressReaderApp.App.getResources().getColor(R.color.white));
                planHolder.priceView.setTextColor(PressReaderApp.App.getResources().getColor(R.color.white));
                planHolder.autoDownloadsLabelView.setTextColor(PressReaderApp.App.getResources().getColor(R.color.white));
                planHolder.backIssuesLabelView.setTextColor(PressReaderApp.App.getResources().getColor(R.color.white));
            } else if (planHolder.titleView.getTag() != null) {
                planHolder.titleView.setTextColor(((Integer) planHolder.titleView.getTag()).intValue());
                planHolder.backIssuesView.setTextColor(((Integer) planHolder.backIssuesView.getTag()).intValue());
                planHolder.autoDownloadsView.setTextColor(((Integer) planHolder.autoDownloadsView.getTag()).intValue());
                planHolder.priceView.setTextColor(((Integer) planHolder.priceView.getTag()).intValue());
                planHolder.autoDownloadsLabelView.setTextColor(((Integer) planHolder.autoDownloadsLabelView.getTag()).intValue());
                planHolder.backIssuesLabelView.setTextColor(((Integer) planHolder.backIssuesLabelView.getTag()).intValue());
            }
            // Rebound on every bind so that a recycled row reports the plan it currently shows.
            planHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    SubscriptionPlanAdapter.this.listener.onPlanSelected(plan);
                }
            });
            // Returns early so plan rows skip the header and footer code below.
            return;
        }
        // Any holder that is not a plan row is the header or the footer, and both are
        // FooterViewHolder.
        FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
        boolean isHeader = position == 0;
        footerViewHolder.label.setText(isHeader ? R.string.choose_your_plan : R.string.subscriptions_footer);
        // On non-tablets the header is hidden and given a small height.
        if (isHeader && !DisplayUtils.isTablet()) {
            footerViewHolder.label.setVisibility(View.GONE);
            footerViewHolder.label.setHeight(5);
        }
    }

    @Override
    public final int getItemCount() {
        // Always adds 2 for the header and the footer, so an empty list still shows both. The plan
        // list must not be null.
        return this.plans.size() + 2;
    }

    public interface OnPlanSelectedListener {
        void onPlanSelected(SubscriptionPlan subscriptionPlan);
    }

    /**
     * Looks up the views of one plan row once, when the row is inflated, so binding does not
     * search the layout again.
     */
    public static final class PlanViewHolder extends RecyclerView.ViewHolder {
        TextView autoDownloadsLabelView;
        TextView autoDownloadsView;
        TextView backIssuesLabelView;
        TextView backIssuesView;
        TextView popularView;
        TextView priceView;
        View rootView;
        TextView titleView;

        public PlanViewHolder(View v) {
            super(v);
            this.rootView = v.findViewById(R.id.root_view);
            this.titleView = (TextView) v.findViewById(R.id.subscription_title);
            this.backIssuesView = (TextView) v.findViewById(R.id.subscription_back_issues);
            this.autoDownloadsView = (TextView) v.findViewById(R.id.subscription_auto_downloads);
            this.priceView = (TextView) v.findViewById(R.id.subscription_price);
            this.popularView = (TextView) v.findViewById(R.id.subscription_popular);
            this.backIssuesLabelView = (TextView) v.findViewById(R.id.subscription_back_issues_label);
            this.autoDownloadsLabelView = (TextView) v.findViewById(R.id.subscription_auto_downloads_label);
        }
    }

    public static final class FooterViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        /**
         * The item view itself is the label, so this holder needs a TextView.
         */
        public FooterViewHolder(View v) {
            super(v);
            this.label = (TextView) v;
        }
    }
}
