/*
 * Runs the flow for ordering one catalog issue from an Activity, moving between background
 * AsyncTasks and UI dialogs. startOrder picks a service for the issue if none is set and fetches
 * that service's status. handleOrderResult then shows trial or inactive-subscription dialogs or
 * goes on to fetchIssue, which branches on the server's result fields to open the reader, ask for
 * a purchase confirmation, show an authorization prompt or show an error. A confirmed purchase
 * runs in PurchaseTask. The processing flag and the OrderContext are shared by every step, and
 * resultListener and issueListener report how the flow ended.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApp;
import com.evsanor.pressreader.android.ReaderIntents;
import com.evsanor.pressreader.android.core.account.AccountState;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.IssueDate;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.iap.IapManager;
import com.evsanor.pressreader.android.registration.NotValidCCException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class IssueOrderHelper
{
    /**
     * Set by startOrder and cleared on most ending paths; while it is true startOrder returns at
     * once. fetchIssue also reads it at the end: if it is false there, an error dialog is shown.
     */
    public boolean processing;
    /**
     * Every dialog and intent is built on this activity, so most steps check isFinishing() before
     * showing anything on it.
     */
    public Activity activity;
    /**
     * Final, but its fields are written by setIssue, selectService and the retry path. A context
     * passed to the second constructor is shared with the caller, so the caller sees the chosen
     * service and accessInfo.
     */
    public final OrderContext orderContext;
    /**
     * Receives the sign-in or sign-up choice from the authorization dialog, always after
     * resultListener.onFinished(false) has been called.
     */
    protected OrderListener issueListener;
    /**
     * Null until setIapHelper is called; it is only passed through to OrderRequests.fetch.
     */
    protected IapManager iapHelper;

    /**
     * Optional, and null-checked at every use. Cancel and decline paths report false, the fallback
     * result branch in fetchIssue reports true, and PurchaseTask reports the purchase outcome.
     */
    public CompletionListener resultListener;

    /**
     * Creates its own empty OrderContext, so setIssue or startOrder with a CatalogIssue must fill
     * it before an order can go anywhere.
     */
    public IssueOrderHelper(Activity activity)
    {
        this.activity = activity;
        orderContext = new OrderContext();
    }

    /**
     * Uses the caller's context as is, which lets an order begin with a service already chosen and
     * skip service selection.
     */
    public IssueOrderHelper(Activity activity, OrderContext oc)
    {
        this.activity = activity;
        orderContext = oc;
    }

    public final void setIapHelper(IapManager helper)
    {
        iapHelper = helper;
    }

    /**
     * Expects an id of at least twelve characters: a four-character prefix, then eight digits in
     * yyyyMMdd form. A shorter id makes substring throw StringIndexOutOfBoundsException, and an
     * unparsable date becomes IllegalArgumentException.
     */
    public final void setIssue(String publicationId, Service s)
    {
        Date date;
        // Despite the variable's name, only this four-character prefix, not the full id, is stored
        // as orderContext.publicationId and later used for catalog lookups and requests.
        final String service = publicationId.substring(0, 4);
        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over into a
            // later date instead of failing. Only text it cannot parse reaches the catch below.
            date = format.parse(publicationId.substring(4, 12));
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Invalid issue format");
        }
        this.orderContext.publicationId = service;
        this.orderContext.issueDate = new IssueDate(date);
        // May be null; startOrder then picks a service from the CatalogIssue it is given.
        this.orderContext.service = s;
    }

    public final void setIssueListener(OrderListener l)
    {
        this.issueListener = l;
    }

    /**
     * Shows a progress dialog, then on a pool thread picks a service if needed and fetches its
     * ServiceStatus; handleOrderResult continues on the UI thread. The issue may be null, as on
     * the retry path, and then no service selection happens.
     */
    public final void startOrder(final CatalogIssue issue)
    {
        // Prevents a second order from starting while one is running, or from starting on an
        // activity that is closing.
        if (processing || activity.isFinishing())
            return;

        processing = true;
        PressReaderApp.App.prepareUi();
        final ProgressDialog dialog = ProgressDialogs.show(activity, PressReaderApp.App.getText(R.string.dlg_processing));
        new AsyncTask<Void, Void, ServiceStatus>()
        {
            @Override
            protected final ServiceStatus doInBackground(Void... params)
            {
                // A service already present, from setIssue, the shared context or an earlier
                // selection, is reused as is without consulting the catalog.
                if (orderContext.service != null)
                    return OrderRequests.fetchStatus(orderContext.service);

                if (issue != null)
                {
                    Service service = null;
                    // With exactly one service, that service is passed as preferred so
                    // selectService's first pass can take it. Otherwise selection falls through to
                    // its ranking pass.
                    if (issue.getServices().size() == 1)
                        service = issue.getServices().get(0);
                    else
                        service = null;

                    // The list and SparseArray are scratch outputs that nobody reads afterwards;
                    // only the service and accessInfo written into orderContext matter here.
                    selectService(issue, service, new ArrayList<Service>(), new SparseArray<ServiceStatus>(), orderContext);
                }
                // If selection found nothing, orderContext.service stays null, and
                // handleOrderResult then takes its error-dialog branch.
                return OrderRequests.fetchStatus(orderContext.service);
            }

            @Override
            protected final void onPostExecute(ServiceStatus status)
            {
                // Dismissing can throw when the window is already gone. Catching Throwable ensures
                // handleOrderResult still runs.
                try
                {
                    if (!activity.isFinishing())
                        dialog.dismiss();
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                }
                // The hotzone status is read on the UI thread as the task completes, not when the
                // order started.
                handleOrderResult(status, PressReaderApp.App.getHotzone().status);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The done holder makes the OK button act only once, clearing processing and reporting false.
     * When the activity is finishing, nothing is shown.
     */
    public void showInactiveSubscription(final Holder<Boolean> done, ServiceStatus status)
    {
        if (!activity.isFinishing())
        {
            new AlertDialog.Builder(activity)
                    .setTitle(PressReaderApp.App.getString(R.string.account_status))
                    .setMessage(PressReaderApp.App.getString(R.string.dlg_inactive_subscription))
                    .setPositiveButton(PressReaderApp.App.getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            if (!done.value)
                            {
                                done.value = true;
                                if (!activity.isFinishing())
                                {
                                    dialog.dismiss();
                                    processing = false;
                                    if (resultListener != null)
                                        resultListener.onFinished(false);
                                }
                            }
                        }
                    }).show();
        }
    }

    /**
     * Any orderStatus other than 1 counts as orderable. handleOrderResult uses this to choose the
     * inactive-subscription dialog, and it is public so a subclass can change the rule.
     */
    public boolean isOrderable(ServiceStatus status)
    {
        return status.orderStatus != 1;
    }

    /**
     * Chooses the next step from the service status. Example: the issue is not owned, credits is
     * 3, the status is subscribed and not expired, the hotzone is not Active, and the account
     * allows trials. That shows the trial dialog with 3 remaining credits, whose Confirm button
     * calls fetchIssue. If the issue is not owned, the status is orderable and it is not
     * subscribed, the inactive-subscription dialog is shown. Every other valid status goes
     * straight to fetchIssue. A null status or service gives a retry or cancel dialog.
     */
    protected final void handleOrderResult(ServiceStatus status, final HotzoneController.Status hz)
	{
        boolean owned = false;
        if (orderContext != null && orderContext.service != null)
		{
            // Ownership is looked up in the local catalog by service id and the four-character
            // publicationId. An issue missing from the catalog counts as not owned.
            CatalogIssue issue = PressReaderApp.App.getCatalog().findIssue(orderContext.service.id, orderContext.publicationId);
            owned = issue != null && issue.owned;
        }
        // Shared by both buttons of whichever dialog is shown, so a fast double tap cannot both
        // confirm and cancel.
        final Holder<Boolean> done = new Holder<Boolean>(false);
        if (status != null && orderContext.service != null)
        {
            if (!owned && status.credits > 0 && status.subscribed && !status.isExpired() && hz != HotzoneController.Status.Active
                    && PressReaderApp.App.account().trialAllowed)
            {
                // Builds two label-and-value rows, separated by tabs, with a blank line between
                // them: plan type, then remaining credits.
                String message = PressReaderApp.App.getString(R.string.subscription_plan) + "\t\t"
                        + PressReaderApp.App.getString(R.string.trial_subscription) + "\n\n"
                        + PressReaderApp.App.getString(R.string.remaining_credits) + "\t\t"
                        + PressReaderApp.App.getString(R.string.remaining_credits_format, status.credits);
                if (!activity.isFinishing())
                {
                    new AlertDialog.Builder(activity).setTitle(PressReaderApp.App.getString(R.string.account_status))
                            .setMessage(message).setCancelable(true)
                            .setPositiveButton(PressReaderApp.App.getString(R.string.btn_confirm), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    if (!done.value)
                                    {
                                        done.value = true;
                                        dialog.dismiss();
                                        fetchIssue();
                                    }
                                }
                            })
                            .setNegativeButton(PressReaderApp.App.getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    if (!done.value)
                                    {
                                        done.value = true;
                                        dialog.dismiss();
                                        processing = false;
                                        if (resultListener != null)
                                            resultListener.onFinished(false);
                                    }
                                }
                            })
                            .show();
                }

                // Returns without fetching; from here on, only the dialog's buttons continue or
                // end the order.
                return;
            }
            else if (!owned && isOrderable(status) && !status.subscribed)
            {
                showInactiveSubscription(done, status);
                return;
            }
            // Reached for owned issues and for statuses that met neither dialog condition, such as
            // subscribed without a trial.
            fetchIssue();
        }
        else
        {
            if (!activity.isFinishing())
            {
                new AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title)
                        .setMessage(R.string.error_contacting_server)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (!done.value)
                                {
                                    done.value = true;
                                    if (!activity.isFinishing())
                                    {
                                        dialog.dismiss();
                                        processing = false;
                                        // processing must be cleared first because startOrder
                                        // returns while it is set. The null issue means no new
                                        // selection is made, so whatever service is in
                                        // orderContext is fetched again.
                                        startOrder(null);
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (!done.value)
                                {
                                    done.value = true;
                                    if (!activity.isFinishing())
                                    {
                                        dialog.dismiss();
                                        processing = false;
                                        if (resultListener != null)
                                            resultListener.onFinished(false);
                                    }
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * The argument is true when the order went through or ended on an informational alert, and
     * false when it was declined, cancelled or failed.
     */
    public interface CompletionListener
    {
        void onFinished(boolean done);
    }

    /**
     * The message is parsed as HTML, and the movement method is set on the message view after
     * show(), because that view only exists once the dialog is displayed. Callers check
     * isFinishing() first.
     */
    public void showErrorMessage(String message, boolean retry)
    {
        TextView tv = (TextView) new AlertDialog.Builder(activity)
                .setTitle(PressReaderApp.App.getString(R.string.error_dialog_title))
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(PressReaderApp.App.getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if (resultListener != null)
                            resultListener.onFinished(false);
                    }
                })
                .show().findViewById(android.R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    /**
     * Requests the issue on a pool thread, then reads the string map in response.fields on the UI
     * thread. The "result" entry, and for some values "request-access-result", decide whether the
     * reader opens, a dialog continues the flow, or an error is shown.
     */
    protected final void fetchIssue()
    {
        PressReaderApp.App.prepareUi();
        final ProgressDialog dialog = ProgressDialogs.show(activity, PressReaderApp.App.getText(R.string.dlg_processing));
        new AsyncTask<Void, Void, GetIssuesResponse>()
        {
            // Written by requestIssue on the background thread and read in onPostExecute.
            // AsyncTask makes writes in doInBackground visible there.
            public HttpRequestHelper.ResponseException error;

            @Override
            protected final GetIssuesResponse doInBackground(Void... params)
            {
                return requestIssue();
            }

            @Override
            protected final void onPostExecute(GetIssuesResponse response)
            {
                try
                {
                    if (!activity.isFinishing())
                        dialog.dismiss();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (!activity.isFinishing())
                {
                    // The response is null when requestIssue caught any exception, so a null map
                    // covers both network errors and other failures.
                    HashMap<String, String> redirectParams = response == null ? null : response.fields;
                    // The fallback text for every error path that does not set a more specific
                    // message.
                    String errorMsg = PressReaderApp.App.getString(R.string.error_ordering_issue);
                    final AccountState account = PressReaderApp.App.account();
                    // Passed as the second argument of showErrorMessage; only
                    // request-access-result 102 sets it.
                    boolean dlg = false;

                    // Only a ResponseException supplies its own message. Other exceptions leave
                    // error null, so they reach the branch further down that logs "Unable to
                    // retrieve issue" and keeps the default text.
                    if (redirectParams == null && error != null)
                    {
                        errorMsg = error.getMessage();
                        processing = false;
                    }
                    else
                    {
                        if (redirectParams != null && redirectParams.get("result") != null)
                        {
                            // Result "10" with a paid service and an account that can order ends
                            // in the subscription hook or a price confirmation. A paid service
                            // with an account that cannot order opens the reader directly. A free
                            // service, or none, shows the authorization dialog.
                            if (redirectParams.get("result").equals("10"))
                            {
                                if (orderContext.service != null && !orderContext.service.isFree())
                                {
                                    if (account.canOrder())
                                    {
                                        if (requiresSubscription())
                                        {
                                            onSubscriptionRequired();
                                            return;
                                        }
                                        confirmPurchase(String.format(PressReaderApp.App.getString(R.string.dlg_confirm_issue_purchase), redirectParams.get("price-formatted")), response);
                                        return;
                                    }

                                    // accessInfo holds the status of the service selectService
                                    // chose, and its url becomes the reader's redirect. Without a
                                    // status, the redirect is empty.
                                    response.redirectUrl = orderContext.accessInfo != null ? orderContext.accessInfo.url : "";
                                    if (resultListener != null)
                                        resultListener.onFinished(false);

                                    processing = false;

                                    PressReaderApp.App.getIntents();
                                    activity.startActivity(ReaderIntents.issueIntent(response));
                                    return;
                                }
                                else
                                {
                                    showAuthorization(response);
                                    return;
                                }
                            }
                            else if (redirectParams.get("result").equals("3"))
                            {
                                if (requiresSubscription())
                                {
                                    onSubscriptionRequired();
                                    return;
                                }
                                if (redirectParams.get("price") != null)
                                {
                                    processing = false;
                                    if (resultListener != null)
                                        resultListener.onFinished(false);

                                    PressReaderApp.App.getIntents();
                                    activity.startActivity(ReaderIntents.issueIntent(response));
                                    return;
                                }
                                else
                                    processing = false;
                            }
                            else if (redirectParams.get("result").equals("-1") && "1".equals(redirectParams.get("request-access-result")))
                            {
                                processing = false;
                                new AlertDialog.Builder(activity)
                                    .setTitle(PressReaderApp.App.getString(R.string.account_status))
                                    .setMessage(PressReaderApp.App.getString(R.string.error_inactive_subscription))
                                    .setCancelable(true)
                                    .setPositiveButton(PressReaderApp.App.getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();
                                            if (resultListener != null)
                                                resultListener.onFinished(false);
                                        }
                                    }).show();
                                // This dialog ends the flow in place of the ordering error.
                                return;
                            }
                            else if (redirectParams.get("result").equals("7"))
                            {
                                if (orderContext.service.isFree())
                                {
                                    showAuthorization(response);
                                    return;
                                }
                                else
                                {
                                    String requestResult = redirectParams.get("request-access-result");
                                    // A missing access result is logged and treated as an error.
                                    // The result-description is compared only when
                                    // requiresSubscription() is true, because the && checks that
                                    // call first.
                                    if (requestResult == null)
                                    {
                                        Logger.instance.log("OrderHelper", "Unable to get request-access-result for " + orderContext.publicationId + " " + orderContext.issueDate, null);
                                        processing = false;
                                        String resultDescription = redirectParams.get("result-description");
                                        if (requiresSubscription() && resultDescription.equals("SubscriptionNotValid"))
                                        {
                                            onSubscriptionRequired();
                                            return;
                                        }
                                    }
                                    else if (requestResult.equals("102"))
                                    {
                                        errorMsg = PressReaderApp.App.getString(R.string.error_request_access_result_102);
                                        dlg = true;
                                        processing = false;
                                    }
                                    else if (requestResult.equals("202") && requiresSubscription())
                                    {
                                        onSubscriptionRequired();
                                        return;
                                    }
                                    else if (requestResult.equals("103"))
                                    {
                                        if (redirectParams.get("price") != null)
                                        {
                                            String price = redirectParams.get("price-formatted");
                                            if (price == null)
                                                price = String.format("%.2f", Float.parseFloat(redirectParams.get("price")));
                                            confirmPurchase(String.format(PressReaderApp.App.getString(R.string.dlg_confirm_archived_issue_purchase), price), response);
                                            return;
                                        }
                                        else
                                            processing = false;
                                    }
                                    else
                                    {
                                        Logger.instance.log("OrderHelper", "Request-access-result " + requestResult + " when retrieving " + orderContext.publicationId + " " + orderContext.issueDate, null);
                                        processing = false;
                                        // The server's result-full-description is used when
                                        // present. Each of the codes 401, 410, 411, 420, 450 and
                                        // 451 then replaces it with its own localized string.
                                        String resultDescription = redirectParams.containsKey("result-full-description") ?
                                                redirectParams.get("result-full-description") : errorMsg;
                                        if (requestResult.equals("401"))
                                            resultDescription = PressReaderApp.App.getString(R.string.error_request_access_result_401);
                                        else if (requestResult.equals("410"))
                                            resultDescription = PressReaderApp.App.getString(R.string.error_request_access_result_410);
                                        else if (requestResult.equals("411"))
                                            resultDescription = PressReaderApp.App.getString(R.string.error_request_access_result_411);
                                        else if (requestResult.equals("420"))
                                            resultDescription = PressReaderApp.App.getString(R.string.error_request_access_result_420);
                                        else if (requestResult.equals("450"))
                                            resultDescription = PressReaderApp.App.getString(R.string.error_request_access_result_450);
                                        else if (requestResult.equals("451"))
                                            resultDescription = PressReaderApp.App.getString(R.string.error_request_access_result_451);
                                        errorMsg = resultDescription;
                                    }
                                }
                            }
                            else
                            {
                                boolean handled = false;
                                // Iterates over a copy so that removing the shown message from the
                                // shared pending list cannot disturb the loop.
                                LinkedList<HttpRequestHelper.ResponseMessage> temp = new LinkedList<HttpRequestHelper.ResponseMessage>(HttpRequestHelper.pendingMessages());
                                for (HttpRequestHelper.ResponseMessage rm : temp)
                                {
                                    // Only messages of type Alert are shown here; other pending
                                    // messages stay queued.
                                    if (rm.type != HttpRequestHelper.ResponseMessage.MessageType.Alert)
                                        continue;

                                    if (!activity.isFinishing())
                                        new AlertDialog.Builder(activity).setMessage(rm.message).setCancelable(true)
                                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                {
                                                    @Override
                                                    public final void onCancel(DialogInterface dialog)
                                                    {
                                                        if (resultListener != null)
                                                            resultListener.onFinished(true);
                                                    }
                                                })
                                                .setPositiveButton(PressReaderApp.App.getString(R.string.btn_ok), new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public final void onClick(DialogInterface dialog, int which)
                                                    {
                                                        if (resultListener != null)
                                                            resultListener.onFinished(true);
                                                    }
                                                }).show();
                                    // The alert is removed once it is shown, so it is not shown
                                    // again. The break limits each order to one alert. The
                                    // listener fires only when the user dismisses or cancels it.
                                    HttpRequestHelper.pendingMessages().remove(rm);
                                    handled = true;
                                    break;
                                }
                                // With no pending alert, the flow ends at once with a success
                                // report.
                                if (!handled && resultListener != null)
                                    resultListener.onFinished(true);
                            }
                        }
                        else
                        {
                            Logger.instance.log("OrderHelper", "Unable to retrieve issue " + orderContext.publicationId + " " + orderContext.issueDate, null);
                            processing = false;
                        }
                    }

                    // The branches that opened a dialog or an activity have already returned. A
                    // cleared flag here means a branch settled on errorMsg, so it is shown.
                    if (!processing && !activity.isFinishing())
                        showErrorMessage(errorMsg, dlg);
                }
            }

            // Result "0" refreshes the service's subscription data. Any other result adds an
            // "issue-title" entry from the catalog, or an empty string when the issue is not
            // found, to the response fields passed on to the reader intent. A ResponseException is
            // kept in error; any other exception is only printed, and both return null.
            private GetIssuesResponse requestIssue()
            {
                GetIssuesResponse response = null;
                try
                {
                    response = OrderRequests.fetch(orderContext.publicationId, orderContext.issueDate.date, orderContext.retrying, orderContext.service, iapHelper);
                    if ("0".equals(response.fields.get("result")))
                        PressReaderApp.App.subscriptions().refreshService(orderContext.service);
                    else
                    {
                        final CatalogIssue ci = PressReaderApp.App.getCatalog().findIssue(orderContext.service.id, orderContext.publicationId);
                        response.fields.put("issue-title", ci != null ? ci.title : "");
                    }
                }
                catch (HttpRequestHelper.ResponseException e)
                {
                    response = null;
                    error = e;
                }
                catch (Exception e)
                {
                    response = null;
                    e.printStackTrace();
                }
                return response;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on PurchaseTask's background thread. The holder may receive a server error message, and
     * NotValidCCException from here is caught by the task. Public, so a subclass can replace the
     * purchase call.
     */
    public boolean tryPurchase(final Holder<String> errorMessage)
    {
        return OrderRequests.purchase(orderContext.publicationId, orderContext.issueDate.date, orderContext.retrying, errorMessage, orderContext.service);
    }

    /**
     * With no exception, the message from the purchase call or the default is shown. With an
     * exception, a generic "contacting server" text is shown instead.
     */
    public void showPurchaseError(Throwable error, String errorMessage, boolean invalidCard)
    {
        if (error == null)
        {
            new AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title).setMessage(errorMessage)
                    .setPositiveButton(R.string.btn_ok, null).show();
        }
        else
            new AlertDialog.Builder(activity).setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_contacting_server_retry)
                    .setPositiveButton(R.string.btn_ok, null).show();
    }

    /**
     * Accounts that cannot order, and trial accounts, skip the prompt and open the reader
     * directly. Other accounts get a dialog with the account email whose buttons depend on whether
     * the account is registered, signed in, able to sign up, or a lite version.
     */
    final void showAuthorization(final GetIssuesResponse response)
    {
        if (activity == null || activity.isFinishing())
            return;

        if (!PressReaderApp.App.account().canOrder() || PressReaderApp.App.account().trial)
        {
            processing = false;
            if (resultListener != null)
                resultListener.onFinished(false);

            PressReaderApp.App.getIntents();
            activity.startActivity(ReaderIntents.issueIntent(response));
            return;
        }

        final Holder<Boolean> done = new Holder<Boolean>(false);
        final PressReaderApp app = PressReaderApp.App;
        String message = app.getString(R.string.authorization_text, PressReaderApp.App.account().getEmail());
        SpannableString s = new SpannableString(message);
        // Linkify marks URLs and emails in a spannable, but toString() keeps only the text.
        // Newlines are then turned into <br> because Html.fromHtml collapses plain line breaks.
        Linkify.addLinks(s, Linkify.ALL);
        String s1 = s.toString();
        s1 = s1.replace("\n", "<br>");
        final AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(app.getString(R.string.account_status))
                .setMessage(Html.fromHtml(s1))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (!done.value)
                        {
                            done.value = true;
                            dialog.dismiss();
                            if (resultListener != null)
                                resultListener.onFinished(false);
                        }
                    }
                });

        // For registered accounts a user who is not signed in gets the sing_in action and a
        // signed-in one only OK. Sign-up is offered when canSignUp() is true.
        if (app.account().isRegistered())
        {
            if (!PressReaderApp.App.account().signedIn)
                b.setPositiveButton(R.string.sing_in, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!done.value)
                        {
                            done.value = true;
                            dialog.dismiss();
                            if (resultListener != null)
                                resultListener.onFinished(false);
                            if (issueListener != null)
                                issueListener.onSignIn(response);
                        }
                    }
                });
            else
                b.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!done.value)
                        {
                            done.value = true;
                            dialog.dismiss();
                            if (resultListener != null)
                                resultListener.onFinished(false);
                        }
                    }
                });

            if (app.account().canSignUp())
                b.setNegativeButton(R.string.sign_up, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!done.value)
                        {
                            done.value = true;
                            dialog.dismiss();
                            if (resultListener != null)
                                resultListener.onFinished(false);
                            if (issueListener != null)
                                issueListener.onSignUp(response);
                        }
                    }
                });
        }
        else
        {
            // For unregistered accounts, a lite account gets a button that opens the full-version
            // link from resources in a VIEW intent, which neither sets done nor notifies
            // resultListener, plus Cancel. Other accounts get only Cancel.
            if (app.account().lite)
                b.setPositiveButton(R.string.install_fullversion, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!activity.isFinishing())
                        {
                            dialog.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(activity.getString(R.string.install_fullversion_link)));
                            activity.startActivity(intent);
                        }
                    }
                })
                        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (!done.value)
                                {
                                    done.value = true;
                                    dialog.dismiss();
                                    if (resultListener != null)
                                        resultListener.onFinished(false);
                                }
                            }
                        });
            else
                b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!done.value)
                        {
                            done.value = true;
                            dialog.dismiss();
                            if (resultListener != null)
                                resultListener.onFinished(false);
                        }
                    }
                });
        }

        // Shown only after all buttons are set. The message view exists only after show(), which
        // is why the movement method is set at that point.
        if (!activity.isFinishing())
        {
            AlertDialog d = b.show();
            TextView tv = (TextView) d.findViewById(android.R.id.message);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * A missing or free service shows authorization instead. The dialog is not cancelable, so only
     * Confirm, which starts purchaseIssue, or Cancel, which clears processing and reports false,
     * ends it.
     */
    final void confirmPurchase(String priceStr, final GetIssuesResponse response)
    {
        if (orderContext.service == null || orderContext.service.isFree())
        {
            showAuthorization(response);
            return;
        }

        final Holder<Boolean> done = new Holder<Boolean>(false);
        if (!activity.isFinishing())
        {
            new AlertDialog.Builder(activity).setTitle(PressReaderApp.App.getString(R.string.confirmation))
                .setMessage(priceStr)
                .setCancelable(false)
                .setPositiveButton(PressReaderApp.App.getString(R.string.btn_confirm), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!done.value && !activity.isFinishing())
                        {
                            done.value = true;
                            dialog.dismiss();
                            purchaseIssue();
                        }
                    }
                })
                .setNegativeButton(PressReaderApp.App.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (!done.value && !activity.isFinishing())
                        {
                            done.value = true;
                            dialog.dismiss();
                            processing = false;
                            if (resultListener != null)
                                resultListener.onFinished(false);
                        }
                    }
                })
                .show();
        }
    }

    /**
     * Creates a new task on each call because an AsyncTask instance can run only once.
     */
    public final void purchaseIssue()
    {
        new PurchaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hook for subclasses. When it returns true, fetchIssue calls onSubscriptionRequired and
     * returns without clearing processing or notifying resultListener, so an override must end the
     * order itself.
     */
    public boolean requiresSubscription()
    {
        return false;
    }

    public void onSubscriptionRequired()
    {

    }

    /**
     * Its fields are written by purchase() on the background thread and read in onPostExecute.
     * errorMessage starts with the default text, and tryPurchase may replace it.
     */
    private class PurchaseTask extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog dialog;
        private Throwable error;
        private final Holder<String> errorMessage = new Holder<String>(PressReaderApp.App.getString(R.string.error_cannot_process_purchase));
        private boolean invalidCard;

        @Override
        protected final void onPreExecute()
        {
            PressReaderApp.App.prepareUi();
            dialog = ProgressDialogs.show(activity, PressReaderApp.App.getText(R.string.dlg_processing));
            dialog.show();
        }

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            return purchase();
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // Cleared whatever the outcome, so another order can start even if the activity has
            // gone.
            processing = false;
            try
            {
                if (activity != null && !activity.isFinishing())
                    dialog.dismiss();
            }
            catch (IllegalArgumentException e)
            {
                // dialog already detached from its window
            }

            // An error dialog appears only on failure. The listener then gets the boolean result
            // either way, but only while the activity is still alive.
            if (!result && activity != null && !activity.isFinishing())
                showPurchaseError(error, errorMessage.value, invalidCard);
            if (resultListener != null && activity != null && !activity.isFinishing())
                resultListener.onFinished(result);
        }

        /**
         * On success, the service's subscription data is refreshed. NotValidCCException is caught
         * before the general Throwable clause so that only it sets invalidCard.
         */
        private Boolean purchase()
        {
            boolean purchased = false;
            try
            {
                if (tryPurchase(errorMessage))
                {
                    PressReaderApp.App.subscriptions().refreshService(orderContext.service);
                    purchased = true;
                }
            }
            catch (NotValidCCException ncce)
            {
                purchased = false;
                invalidCard = true;
                error = ncce;
            }
            catch (Throwable t)
            {
                t.printStackTrace();
                purchased = false;
                error = t;
            }
            return purchased;
        }
    }

    /**
     * Fills ctx.service and ctx.accessInfo and leaves ctx unchanged when nothing qualifies. A
     * service qualifies when it is active, orderable and returns a non-null status. Only the
     * identical preferred object is tried first. The second pass ranks: the saved preference for
     * this publication, then the first non-default service with credits at least minCredits, then
     * the default service if the hotzone is Active or its credits reach minCredits, then the last
     * other qualifying service, then the first qualifying one. Example: minCredits 1, default A
     * with 0 credits, B and C with 0 credits, no hotzone: C is chosen.
     */
    public static void selectService(CatalogIssue ci, Service preferredService, List<Service> avaliableServices, SparseArray<ServiceStatus> servicesStatuses, OrderContext ctx)
    {
        PressReaderApp.App.getCatalog();
        // A product with no services returns early, leaving ctx as it was.
        List<Service> services = ServiceCatalog.forIssue(ci.productId);
        if (services.isEmpty())
            return;

        Service defaultService = null;
        Service allowedService = null;
        Service selectedService = null;

        for (Service service : services)
        {
            if (service != preferredService)
                continue;

            if (!service.isActive() || !service.orderable)
                continue;

            ServiceStatus status = OrderRequests.fetchStatus(service);
            if (status == null)
                continue;

            avaliableServices.add(service);
            // Statuses are keyed by the service id narrowed to int; the fallback steps below read
            // them back by the same key.
            servicesStatuses.append((int) service.id, status);
            selectedService = service;
            ctx.service = selectedService;
            ctx.accessInfo = status;
            break;
        }

        // Returns if the first pass picked the preferred service, or if the caller already set
        // ctx.service.
        if (ctx.service != null)
            return;

        // The default of -1 means no saved preference, and only a positive id can match.
        long preferredID = PressReaderApp.App.getUserSettings().getPreferences().getLong("Order-PreferService-" + ctx.publicationId, -1);

        for (Service service : services)
        {
            if (!service.isActive() || !service.orderable)
                continue;

            ServiceStatus status = OrderRequests.fetchStatus(service);
            if (status == null)
                continue;

            avaliableServices.add(service);
            servicesStatuses.append((int) service.id, status);

            // A saved-preference match overwrites any earlier credit-based choice, so it wins
            // wherever it falls in the list.
            if (preferredID > 0 && preferredID == service.id)
            {
                selectedService = service;
                ctx.service = selectedService;
                ctx.accessInfo = status;
                continue;
            }

            if (service.isDefault())
            {
                defaultService = service;
                continue;
            }

            // The ctx.service == null test keeps the first credit-qualifying service. Later ones
            // fall through and become allowedService.
            if (status.credits >= PressReaderApp.App.account().minCredits && ctx.service == null)
            {
                selectedService = service;
                ctx.service = selectedService;
                ctx.accessInfo = status;
                continue;
            }
            allowedService = service;
        }

        if (ctx.service != null)
            return;

        // The default service's status is always in the map, because it was appended before the
        // default check.
        if (defaultService != null && (PressReaderApp.App.getHotzone().status == HotzoneController.Status.Active
                                        || servicesStatuses.get((int) defaultService.id).credits >= PressReaderApp.App.account().minCredits))
        {
            ctx.service = defaultService;
            ctx.accessInfo = servicesStatuses.get((int) defaultService.id);
        }
        else if (allowedService != null)
        {
            ctx.service = allowedService;
            ctx.accessInfo = servicesStatuses.get((int) allowedService.id);
        }
        else if (avaliableServices.size() > 0)
        {
            ctx.service = avaliableServices.get(0);
            ctx.accessInfo = servicesStatuses.get((int) avaliableServices.get(0).id);
        }
    }

    /**
     * Mutable state shared by the helper, selectService and any caller that supplied it. retrying
     * is passed to both the fetch and purchase requests.
     */
    public static final class OrderContext
    {
        public String publicationId;
        public IssueDate issueDate;
        public boolean loading;
        public Service service;
        public boolean retrying;

        /**
         * The status of the chosen service. Its url is used as the reader redirect when the
         * account cannot order.
         */
        public ServiceStatus accessInfo;
    }

    /**
     * Called from the authorization dialog for registered accounts, with the fetched response,
     * after resultListener has already received false.
     */
    public interface OrderListener
    {
        void onSignUp(GetIssuesResponse response);
        void onSignIn(GetIssuesResponse response);
    }
}
