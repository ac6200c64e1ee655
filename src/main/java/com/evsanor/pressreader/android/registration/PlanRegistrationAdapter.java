package com.evsanor.pressreader.android.registration;

import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.iap.IapProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment options for an issue, one row each: the key subscription plan, all plans, the
 * single issue paid by card, each in-app product, signing in, and leaving. A tap tells the
 * handler which was chosen by the message's what (the ACTION_* values); the plan (ACTION_PLAN)
 * or the product id (ACTION_IN_APP) goes as the message's obj.
 */
public class PlanRegistrationAdapter extends RecyclerView.Adapter<PlanRegistrationAdapter.OptionHolder> {
    /**
     * These are the message's what values the handler switches on, so each must stay distinct.
     */
    public static final int ACTION_HOME = 0;
    public static final int ACTION_ALL_PLANS = 1;
    public static final int ACTION_PLAN = 2;
    public static final int ACTION_SINGLE_ISSUE = 3;
    public static final int ACTION_IN_APP = 4;
    public static final int ACTION_SIGN_IN = 5;

    /** One row: what a tap does, and what it shows (a plan's title, or a text resource). */
    static final class Option {
        final int action;
        final Object value;
        final String title;
        final int titleRes;
        final String price;

        Option(int action, Object value, String title, int titleRes, String price) {
            this.action = action;
            this.value = value;
            this.title = title;
            this.titleRes = titleRes;
            this.price = price;
        }
    }

    private final Handler handler;
    private final GetIssuesResponse issues;
    private final List<Option> options = new ArrayList<Option>();

    /**
     * The rows come in a fixed order: key plan and all plans (only with a selected plan), single
     * issue (only with a price), one per in-app product, sign in, and "not now", which is always
     * last.
     */
    public PlanRegistrationAdapter(Handler handler, SubscriptionPlan selectedPlan, GetIssuesResponse issues) {
        this.handler = handler;
        this.issues = issues;
        if (selectedPlan != null) {
            // titleRes 0 means the plan's title is shown as it is.
            options.add(new Option(ACTION_PLAN, selectedPlan, selectedPlan.title, 0, selectedPlan.price));
            options.add(new Option(ACTION_ALL_PLANS, null, null, R.string.payment_option_all_plans, null));
        }
        if (issues != null) {
            if (!TextUtils.isEmpty(issues.getPrice())) {
                // The issue's title fills the format argument of payment_option_single_issue.
                options.add(new Option(ACTION_SINGLE_ISSUE, null, issues.getTitle(), R.string.payment_option_single_issue, issues.getPrice()));
            }
            if (issues.products != null) {
                for (IapProduct product : issues.products) {
                    options.add(new Option(ACTION_IN_APP, product.productId, null, R.string.payment_option_in_app, product.price));
                }
            }
        }
        // This overridable method runs inside the constructor, before a subclass has set its own
        // fields.
        if (offersSignIn()) {
            options.add(new Option(ACTION_SIGN_IN, null, null, R.string.payment_option_sign_in, null));
        }
        options.add(new Option(ACTION_HOME, null, null, R.string.payment_option_not_now, null));
    }

    /** Whether the list offers signing in: the user is not signed in to the issue's service. */
    protected boolean offersSignIn() {
        return issues == null || issues.service == null || !issues.service.isAuthorized();
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.payment_option, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        final Option option = options.get(position);
        // With a resource, the title goes in as its format argument, and a text without a
        // placeholder ignores it. Without a resource, the title is shown as it is.
        holder.titleView.setText(option.titleRes != 0 ? holder.itemView.getContext().getString(option.titleRes, option.title) : option.title);
        holder.priceView.setText(option.price);
        holder.priceView.setVisibility(TextUtils.isEmpty(option.price) ? View.GONE : View.VISIBLE);
        // The key plan is shown selected: white text on the selected background.
        boolean selected = option.action == ACTION_PLAN;
        holder.itemView.setBackgroundResource(selected ? R.drawable.payment_product_selected_bg : R.drawable.payment_product_bg);
        // Both colours are set on every bind, because a recycled holder would otherwise keep the
        // colours of the last row it showed.
        holder.titleView.setTextColor(selected ? Color.WHITE : holder.textColor);
        holder.priceView.setTextColor(selected ? Color.WHITE : holder.textColor);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap sends the row's action as what and its value as obj; value is null for
                // every row but a plan or an in-app product.
                handler.obtainMessage(option.action, option.value).sendToTarget();
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public static final class OptionHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView priceView;
        final int textColor;

        OptionHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.payment_option_title);
            priceView = (TextView) view.findViewById(R.id.payment_option_price);
            // The layout's own colour, read before any bind can set WHITE, so unselected rows can
            // go back to it.
            textColor = titleView.getCurrentTextColor();
        }
    }
}
