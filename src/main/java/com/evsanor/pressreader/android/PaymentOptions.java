/*
 * Presents the purchase choices for one issue, described by a GetIssuesResponse, and routes the
 * user to the flow they pick: subscription plans, plan registration, payment confirmation, a
 * Google Play in-app purchase, or sign-in. On create it loads plans, billing-field details and
 * Play product details in parallel, then builds a list adapter whose Handler receives the user's
 * choice as a message code. Choices that need an authorized account are remembered in
 * pendingAction and replayed by dispatchPendingAction once sign-in returns. The Play billing
 * service is bound asynchronously, and a one-shot latch makes the product query wait until the
 * binding arrives.
 */
package com.evsanor.pressreader.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.IInAppBillingService;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ServiceStatus;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogIssue;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.iap.IapManager;
import com.evsanor.pressreader.android.iap.IapProduct;
import com.evsanor.pressreader.android.iap.IapProductDetails;
import com.evsanor.pressreader.android.iap.OwnedPurchases;
import com.evsanor.pressreader.android.registration.PlanRegistrationAdapter;
import com.evsanor.pressreader.android.registration.AuthenticatedPlanRegistrationAdapter;
import com.evsanor.pressreader.android.registration.RegistrationField;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;
import com.evsanor.pressreader.android.view.recycler.SpacingDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PaymentOptions extends AccountFormActivity
{
    /**
     * Request code for the Play buy flow; onActivityResult matches it to parse the purchase and
     * start the order.
     */
    private static final int RESULT_ITEM_PURCHASED = 1001;

    /**
     * The issue and its purchasable products, read from the launching intent; loadPaymentData
     * prunes its product list in place.
     */
    GetIssuesResponse issuesResponse;

    RecyclerView productsView;
    /**
     * Plan carried by message 2; startPlanRegistration reads it, so it must be set before that
     * call.
     */
    SubscriptionPlan selectedPlan;
    /**
     * Derived from the loaded billing fields, and set back to null when a sign-in result comes
     * back.
     */
    RegistrationViewAnalyser.BillingInfoUiData billingInfo;
    PaymentData paymentData;
    /**
     * Last action (1 to 3) that waits on authorization. Every handler message resets it to -1
     * first, so only the latest choice is replayed, and messages 0, 4 and 5 leave nothing pending.
     */
    int pendingAction;
    /**
     * Released once, when the billing service connects; the product query in loadPaymentData waits
     * on it from an IO thread.
     */
    final CountDownLatch billingReady = new CountDownLatch(1);
    /**
     * Holds every Rx load started here so that onDestroy can cancel them together.
     */
    CompositeSubscription subscriptions;
    /**
     * Null until the binding connects, and null again after a disconnect.
     */
    IInAppBillingService billingService;

    private ServiceConnection billingConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // Unblocks the product query in loadPaymentData, which may already be waiting on an IO
            // thread.
            billingReady.countDown();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_options);

        setToolbarTitle(getString(R.string.select_product));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        productsView = (RecyclerView)findViewById(R.id.products_items_view);
        productsView.setHasFixedSize(true);
        productsView.setLayoutManager(mLayoutManager);
        // The 15 here matches the per-item allowance that adjustWindowHeight adds when it
        // estimates content height.
        productsView.addItemDecoration(new SpacingDecoration(15));

        subscriptions = new CompositeSubscription();

        // Must be present: loadPaymentData, called next, reads its service and products without a
        // null check.
        issuesResponse = getIntent().getParcelableExtra("get_issues_result");

        // The three loads run on IO threads; the result is delivered on the main thread because
        // the callback touches views.
        Subscription load = loadPaymentData()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(final Object obj) {
                        PaymentData loaded = (PaymentData)obj;

                        // The billing fields are turned into UI data before the adapter exists, so
                        // that later steps can pass billingInfo on.
                        billingInfo = RegistrationViewAnalyser.analyse(loaded.billingInfos);
                        paymentData = loaded;
                        findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                        productsView.setVisibility(View.VISIBLE);
                        // Receives the adapter's user choices by message code: 0 home, 1
                        // subscription plans, 2 plan registration with the plan in obj, 3 payment
                        // confirmation, 4 Play purchase with the product id in obj, 5 sign-in.
                        @SuppressLint("HandlerLeak") final Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                // Cleared before every case, so a choice that needs no
                                // authorization discards any older pending one.
                                pendingAction = -1;
                                switch (msg.what) {
                                    case 0:
                                        startActivity(ReaderIntents.home());
                                        finish();
                                        break;
                                    case 1:
                                        pendingAction = 1;
                                        // When not authorized, ensureAuthorized has already
                                        // launched sign-in; the action then runs later from
                                        // dispatchPendingAction through the 2002 result.
                                        if (ensureAuthorized()) {
                                            startSubscriptionPlans();
                                        }
                                        break;
                                    case 2:
                                        pendingAction = 2;
                                        selectedPlan = (SubscriptionPlan) msg.obj;
                                        if (ensureAuthorized()) {
                                            startPlanRegistration();
                                        }
                                        break;
                                    case 3:
                                        pendingAction = 3;
                                        if (ensureAuthorized()) {
                                            startPaymentConfirmation();
                                        }
                                        break;
                                    case 4: {
                                        try {
                                            String productId = (String) msg.obj;
                                            String purchaseToken = null;

                                            // Code 0 opens the Play buy flow and leaves the loop.
                                            // Code 7 consumes the owned copy and retries only if
                                            // the consume returns 0. Any other code, a missing
                                            // owned entry or a failed consume ends the handler
                                            // without feedback.
                                            while (true) {
                                                // Billing API version 3, item type inapp, and a null
                                                // developer payload.
                                                Bundle response = billingService.getBuyIntent(3,
                                                        getPackageName(), productId, "inapp", null);
                                                if (response.getInt("RESPONSE_CODE") == 0) {
                                                    // The purchase result comes back to onActivityResult
                                                    // under RESULT_ITEM_PURCHASED.
                                                    startIntentSenderForResult(
                                                            ((PendingIntent) response.getParcelable("BUY_INTENT")).getIntentSender(),
                                                            RESULT_ITEM_PURCHASED, new Intent(), 0, 0, 0);
                                                    break;
                                                } else if (response.getInt("RESPONSE_CODE") == 7) {
                                                    // already owned: consume the owned item and retry the purchase
                                                    OwnedPurchases owned = getOwnedPurchases();
                                                    // Owned purchases are keyed by product id, so this
                                                    // finds the owned copy of exactly the product being
                                                    // bought.
                                                    OwnedPurchases.PurchaseData e = owned.purchases.get(productId);
                                                    if (e != null) {
                                                        purchaseToken = e.purchaseToken;
                                                        if (billingService.consumePurchase(3, getPackageName(), purchaseToken) == 0) {
                                                            continue;
                                                        }
                                                        return;
                                                    }
                                                }
                                                return;
                                            }
                                        } catch (Exception e) {
                                            // Any failure from the billing calls or the casts is
                                            // only printed; the user sees no message.
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    case 5:
                                        startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, null));
                                        finish();
                                        break;
                                }
                            }
                        };

                        // The user-setting flag picks the adapter variant; both get the same
                        // handler, the default plan chosen by PaymentData, and the issue.
                        PlanRegistrationAdapter adapter = PressReaderApp.App.getUserSettings().isNewRegistrationFlow() ?
                                new AuthenticatedPlanRegistrationAdapter(handler, loaded.selectedPlan, issuesResponse) :
                                new PlanRegistrationAdapter(handler, loaded.selectedPlan, issuesResponse);
                        productsView.setAdapter(adapter);

                        refreshProducts();
                    }
                });
        subscriptions.add(load);

        // Binding only happens with in-app enabled, and loadPaymentData waits on the latch only
        // under the same flag, so without it nothing blocks.
        if (PressReaderApp.App.getUserSettings().hasInApp) {
            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only the authorized-user callback is handled; other new intents are ignored.
        if (intent.getBooleanExtra("user_authorized", false) == true) {
            final List<Service> services = ServiceRegistry.getServices();
            // A single registered service is loaded directly. With more, the user picks one from a
            // dialog whose item index maps back into the services list.
            if (services.size() == 1) {
                loadServiceCatalog(services.get(0));
            }
            else {
                String[] titles = new String[services.size()];
                int index = 0;
                for (Service service : services) {
                    titles[index] = service.name;
                    ++index;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.authorization_select_service)
                        .setItems(titles, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                loadServiceCatalog(services.get(which));
                            }
                        });

                builder.create().show();
            }
        }
    }

    /**
     * Shows the spinner and checks the service's local resources on an IO thread. Then, on the
     * main thread, it shows the service's products, first waiting for the catalog's next update if
     * the catalog is still loading.
     */
    private void loadServiceCatalog(final Service service)
    {
        findViewById(R.id.products_loading_view).setVisibility(View.VISIBLE);
        productsView.setVisibility(View.GONE);

        Subscription serviceCheck = Observable
                .create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object obj) {
                        Subscriber subscriber = (Subscriber)obj;
                        // Emits one status without onCompleted; the subscriber only needs that
                        // single value.
                        subscriber.onNext(LocalResourceChecker.checkLocalResources(service));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1() {
                    @Override
                    public void call(Object obj) {
                        final ServiceStatus status = (ServiceStatus) obj;
                        final Catalog catalog = Catalog.forService(service);
                        // A null catalog, or one that has finished loading, goes straight to
                        // showing products.
                        if (catalog != null && catalog.loading) {
                            catalog.addListener(new Catalog.CatalogListener() {
                                // Called on each catalog update for as long as this listener stays
                                // registered.
                                public void onCatalogUpdated(Catalog newCatalog, boolean isInit, List<CatalogIssue> issues) {
                                    showServiceProducts(status, service);
                                }

                                public void onCatalogChanged(Catalog catalog) {
                                }
                            });
                        }
                        else {
                            showServiceProducts(status, service);
                        }
                    }
                });

        subscriptions.add(serviceCheck);
    }

    /**
     * Queries the catalog for the service's issues (only the cid and latest-date columns) on the
     * calling thread, then switches to the UI thread to decide the next step.
     */
    private void showServiceProducts(final ServiceStatus status, final Service service)
    {
        NewspaperFilter filter = new NewspaperFilter();
        filter.setService(service);
        filter.columns = new String[]{"cid", "date_latest"};
        final List<CatalogIssue> list = PressReaderApp.App.getCatalog().getIssues(filter);

        // View work is posted to the UI thread because the caller can be a catalog listener
        // callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                productsView.setVisibility(View.VISIBLE);

                // Only the service matched by this exact name can order from here. With at least
                // one issue and an authorized status it orders straight away and closes; otherwise
                // it reloads the payment options.
                if (service.name.equals("PressDisplay.com")) {
                    if ((list != null && list.size() > 0) && status.authorized) {
                        IssueOrderHelper purchaseHandler = createPurchaseHandler(service);
                        // A null issue makes the helper order the issue that createPurchaseHandler
                        // has set.
                        purchaseHandler.startOrder((CatalogIssue)null);

                        finish();
                    }
                    else {
                        // Same load and adapter build as in onCreate, with the same message codes,
                        // but it ends by replaying any pending action.
                        Subscription load = loadPaymentData()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Action1() {
                                    @Override
                                    public void call(final Object obj) {
                                        PaymentData loaded = (PaymentData) obj;

                                        billingInfo = RegistrationViewAnalyser.analyse(loaded.billingInfos);
                                        paymentData = loaded;
                                        findViewById(R.id.products_loading_view).setVisibility(View.GONE);
                                        productsView.setVisibility(View.VISIBLE);
                                        final Handler handler = new Handler() {
                                            @Override
                                            public void handleMessage(Message msg) {
                                                pendingAction = -1;
                                                switch (msg.what) {
                                                    case 0:
                                                        startActivity(ReaderIntents.home());
                                                        finish();
                                                        break;
                                                    case 1:
                                                        pendingAction = 1;
                                                        if (ensureAuthorized()) {
                                                            startSubscriptionPlans();
                                                        }
                                                        break;
                                                    case 2:
                                                        pendingAction = 2;
                                                        selectedPlan = (SubscriptionPlan) msg.obj;
                                                        if (ensureAuthorized()) {
                                                            startPlanRegistration();
                                                        }
                                                        break;
                                                    case 3:
                                                        pendingAction = 3;
                                                        if (ensureAuthorized()) {
                                                            startPaymentConfirmation();
                                                        }
                                                        break;
                                                    case 4: {
                                                        try {
                                                            String productId = (String) msg.obj;
                                                            String purchaseToken = null;

                                                            while (true) {
                                                                Bundle response = billingService.getBuyIntent(3,
                                                                        getPackageName(), productId, "inapp", null);
                                                                if (response.getInt("RESPONSE_CODE") == 0) {
                                                                    startIntentSenderForResult(
                                                                            ((PendingIntent) response.getParcelable("BUY_INTENT")).getIntentSender(),
                                                                            RESULT_ITEM_PURCHASED, new Intent(), 0, 0, 0);
                                                                    break;
                                                                } else if (response.getInt("RESPONSE_CODE") == 7) {
                                                                    // already owned: consume the owned item and retry the purchase
                                                                    OwnedPurchases owned = getOwnedPurchases();
                                                                    OwnedPurchases.PurchaseData e = owned.purchases.get(productId);
                                                                    if (e != null) {
                                                                        purchaseToken = e.purchaseToken;
                                                                        if (billingService.consumePurchase(3, getPackageName(), purchaseToken) == 0) {
                                                                            continue;
                                                                        }
                                                                        return;
                                                                    }
                                                                }
                                                                return;
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        break;
                                                    }
                                                    case 5:
                                                        startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, null));
                                                        finish();
                                                        break;
                                                }
                                            }
                                        };

                                        PlanRegistrationAdapter adapter = PressReaderApp.App.getUserSettings().isNewRegistrationFlow() ?
                                                new AuthenticatedPlanRegistrationAdapter(handler, loaded.selectedPlan, issuesResponse) :
                                                new PlanRegistrationAdapter(handler, loaded.selectedPlan, issuesResponse);
                                        productsView.setAdapter(adapter);

                                        refreshProducts();
                                        // Resumes the action that triggered sign-in, now that the
                                        // options are rebuilt.
                                        dispatchPendingAction();
                                    }
                                });
                        subscriptions.add(load);
                    }
                }
                else {
                    // Any other service sends the user to sign-up, flagged to return to payment
                    // and to prefer this service.
                    Intent result = PressReaderApp.App.getIntents().createSignUpIntent(issuesResponse)
                            .putExtra("return_to_payment", true)
                            .putExtra("authorized_on_other_host", true)
                            .putExtra("preferred_service", service.name);

                    startActivity(result);
                }
            }
        });
    }

    /**
     * Combines three loads that run on IO threads: subscription plans, billing-field details for
     * the issue's service, and Play product details for the issue's products. zip emits once,
     * after each source has emitted, and an error from any source fails the whole result.
     */
    final Observable<PaymentData> loadPaymentData() {
        Observable<List<SubscriptionPlan>> loadPlans = SubscriptionPlan.fetchPlans()
                .subscribeOn(Schedulers.io());

        Observable<SparseArray<RegistrationField>> loadAuth = LocalResourceChecker
                .loadServiceDetails(issuesResponse.service)
                .subscribeOn(Schedulers.io());

        // SKUs are collected on the calling thread before the product query runs.
        final String[] skus = new String[issuesResponse.products.size()];
        for (int i = 0; i < issuesResponse.products.size(); i++) {
            skus[i] = issuesResponse.products.get(i).productId;
        }
        Observable<Map<String, IapProductDetails>> loadProducts = Observable
                .create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object obj) {
                        Subscriber subscriber = (Subscriber)obj;
                        try {
                            Map<String, IapProductDetails> map = new HashMap<String, IapProductDetails>();

                            // Play is only queried when there are SKUs and in-app is enabled.
                            // Otherwise an empty map is emitted, which later strips every product
                            // from the issue.
                            if (skus.length != 0 && PressReaderApp.App.getUserSettings().hasInApp) {
                                // Blocks this IO thread until onServiceConnected releases the
                                // latch.
                                billingReady.await();

                                Bundle querySkus = new Bundle();
                                querySkus.putStringArrayList("ITEM_ID_LIST",
                                        new ArrayList<String>(Arrays.asList(skus)));

                                Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(),
                                        "inapp", querySkus);
                                // A non-zero response code leaves the map empty rather than
                                // failing the load.
                                if (skuDetails.getInt("RESPONSE_CODE") == 0) {
                                    List<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
                                    for (String thisResponse : details) {
                                        IapProductDetails d = new IapProductDetails(thisResponse);
                                        // Keyed by product id so that the zip step can match each
                                        // product of the issue.
                                        map.put(d.productId, d);
                                    }
                                }
                            }

                            subscriber.onNext((Object) map);
                            subscriber.onCompleted();
                        }
                        catch (Exception ex) {
                            subscriber.onError(ex);
                        }
                    }
                })
                .subscribeOn(Schedulers.io());

        return Observable.zip(loadPlans, loadAuth, loadProducts, new Func3() {
            @Override
            public Object call(Object p1, Object p2, Object p3) {
                List<SubscriptionPlan> plans = (List<SubscriptionPlan>)p1;
                SparseArray<RegistrationField> auth = (SparseArray<RegistrationField>)p2;
                Map<String, IapProductDetails> products = (Map<String, IapProductDetails>)p3;

                // Mutates issuesResponse.products in place: each product found in the Play details
                // gets its price, and the others are removed. Example: products a and b with
                // details only for a leave a list of just a, priced.
                Iterator<IapProduct> iterator = issuesResponse.products.iterator();
                while (iterator.hasNext()) {
                    IapProduct p = iterator.next();
                    IapProductDetails details = products.get(p.productId);
                    if (details != null) {
                        p.price = details.price;
                    }
                    else {
                        iterator.remove();
                    }
                }

                return new PaymentData(plans, auth);
            }
        });
    }

    /**
     * Holds the loaded plans and billing fields, plus a default plan picked from the plans.
     */
    final class PaymentData
    {
        public List<SubscriptionPlan> plans;
        public SparseArray<RegistrationField> billingInfos;
        public SubscriptionPlan selectedPlan;

        public PaymentData(List<SubscriptionPlan> plans, SparseArray<RegistrationField> infos) {
            this.plans = plans;
            this.billingInfos = infos;

            // Picks the first plan whose getKey() result passes the filter, or null when none
            // does. Observable.from with no scheduler runs synchronously, so selectedPlan is set
            // before the constructor returns.
            Observable.from((Iterable<SubscriptionPlan>)plans)
                    .filter(new Func1() {
                        @Override
                        public Object call(Object obj) {
                            SubscriptionPlan plan = (SubscriptionPlan)obj;
                            return plan.getKey();
                        }
                    })
                    .firstOrDefault(null)
                    .subscribe(new Action1() {
                        @Override
                        public void call(Object obj) {
                            SubscriptionPlan plan = (SubscriptionPlan)obj;
                            selectedPlan = plan;
                        }
                    });
        }
    }

    @Override
    public void adjustWindowHeight(WindowManager.LayoutParams params, DisplayMetrics metrics)
    {
        int itemHeight = 15;
        RecyclerView.LayoutManager lm = productsView.getLayoutManager();
        int itemCount = lm.getItemCount();

        // Adds 15 pixels per item plus two extra items to the list's current height and the action
        // bar height.
        int contentHeight = productsView.getHeight() + getActionBarHeight() + (itemCount + 2) * itemHeight;
        int screenHeight = metrics.heightPixels;

        float margin = 50.0F * metrics.density;
        // Example: list height 600, action bar 56 and 4 items give 600 + 56 + 6 * 15 = 746. On a
        // 1920-pixel screen at density 3 the margin is 150, and 1920 > 896, so the window is 746
        // tall. When content plus margin doesn't fit, the window wraps its content instead.
        params.height = screenHeight > contentHeight + margin ? contentHeight : WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
    }

    /**
     * Needs selectedPlan, set by message 2. The registration result returns as request 2000, which
     * finishes this screen on success.
     */
    final void startPlanRegistration() {
        startActivityForResult(ReaderIntents.registration(
                selectedPlan, billingInfo, issuesResponse.service), 2000);
    }

    /**
     * Passes the issue's cid, title, date, price and service, plus the current billing data, to
     * confirmation; an OK result under 2000 finishes this screen.
     */
    final void startPaymentConfirmation() {
        String cid = issuesResponse.getCid();
        String title = issuesResponse.getTitle();
        String date = issuesResponse.getDate();
        String price = issuesResponse.getPrice();
        Service service = issuesResponse.service;
        RegistrationViewAnalyser.BillingInfoUiData auth = billingInfo;

        Intent intent = new Intent(PressReaderApp.App, PaymentConfirmation.class)
                .putExtra("selected_cid", cid)
                .putExtra("selected_title", title)
                .putExtra("selected_date", date)
                .putExtra("selected_price", price)
                .putExtra("extra_service", service)
                .putExtra("billing_info", auth);

        startActivityForResult(intent, 2000);
    }

    final void startSubscriptionPlans() {
        // Requires the plans list to be an ArrayList; the cast throws otherwise.
        ArrayList<SubscriptionPlan> parcel = (ArrayList<SubscriptionPlan>) paymentData.plans;
        String selected = issuesResponse.subscriptionId;

        Intent intent = new Intent(PressReaderApp.App, SubscriptionPlans.class)
                .putExtra("selected_subscription", selected)
                .putParcelableArrayListExtra("subscription_list", parcel);

        // The chosen plan comes back under 2001 and goes straight on to registration.
        startActivityForResult(intent, 2001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 2001 plan picked, 2000 registration or confirmation done,
        // RESULT_ITEM_PURCHASED Play purchase, 2002 sign-in done. Results other than OK are
        // ignored.
        if (requestCode == 2001 && resultCode == RESULT_OK) {
            SubscriptionPlan plan = (SubscriptionPlan)data.getParcelableExtra("selected_subscription");

            startActivityForResult(ReaderIntents.registration(
                    plan, billingInfo, issuesResponse.service), 2000);
        }
        else if (requestCode == 2000 && resultCode == RESULT_OK) {
            finish();
        }
        else if (requestCode == RESULT_ITEM_PURCHASED && resultCode == RESULT_OK) {
            try {
                // Parses the purchase JSON that the Play buy flow returns, then hands the product
                // id and token to the order helper, which finishes this screen on success.
                OwnedPurchases.PurchaseData data1 = new OwnedPurchases.PurchaseData(data.getStringExtra("INAPP_PURCHASE_DATA"));
                Logger.instance.log("IAP", "purchased product: " + data1.productId + " " + data1.purchaseToken);

                IssueOrderHelper handler = createPurchaseHandler(issuesResponse.service);
                handler.setIapHelper(new IapManager(data1.productId, data1.purchaseToken));
                handler.startOrder((CatalogIssue)null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else if (requestCode == 2002 && resultCode == RESULT_OK) {
            // Billing data from before sign-in is dropped, so the replayed action runs with
            // billingInfo null.
            billingInfo = null;
            dispatchPendingAction();
        }
    }

    /**
     * Replays action 1, 2 or 3; the initial 0 or a reset -1 does nothing.
     */
    final void dispatchPendingAction() {
        switch (pendingAction) {
            case 1:
                startSubscriptionPlans();
                break;
            case 2:
                startPlanRegistration();
                break;
            case 3:
                startPaymentConfirmation();
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Unbinds only while connected; after a disconnect billingService is null and the unbind
        // is skipped.
        if (billingService != null) {
            unbindService(billingConnection);
        }

        subscriptions.unsubscribe();
    }

    /**
     * Prefers the registry's copy of the issue's service, found by name, and falls back to the
     * service on the issue itself. When that service is not authorized it launches sign-in with
     * request 2002 and returns false; an OK result there replays the pending action.
     */
    public final boolean ensureAuthorized()
    {
        Service primary = ServiceRegistry.get(issuesResponse.service.name);
        if ((primary != null) ? !primary.isAuthorized() : !(issuesResponse.service.isAuthorized())) {
            startActivityForResult(PressReaderApp.App.getIntents().createSignInIntent(false, issuesResponse), 2002);

            return false;
        }

        return true;
    }

    /**
     * Lists the owned in-app items keyed by product id, with a later entry overwriting an earlier
     * one for the same id. Returns null when the response code is not 0.
     */
    final OwnedPurchases getOwnedPurchases() throws RemoteException, JSONException
    {
        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String)null);
        int response = ownedItems.getInt("RESPONSE_CODE");
        if (response == 0)  {
            OwnedPurchases purchases = new OwnedPurchases();

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(
                    "INAPP_PURCHASE_DATA_LIST");
            for (int i = 0; i < ownedSkus.size(); ++i) {
                OwnedPurchases.PurchaseData data = new OwnedPurchases.PurchaseData(ownedSkus.get(i));
                purchases.purchases.put(data.productId, data);
            }

            return purchases;
        }

        return null;
    }

    /**
     * Builds an order helper for the current issue on the given service. The issue id is the cid
     * followed by the date with its dashes removed. A successful order logs and closes this
     * screen; sign-up or sign-in requests from the helper open those screens.
     */
    protected final IssueOrderHelper createPurchaseHandler(Service service)
    {
        IssueOrderHelper helper = PressReaderApp.App.createOrderHelper(this);
        helper.setIssue(issuesResponse.getCid() + issuesResponse.getDate().replace("-", ""), service);
        helper.resultListener = new IssueOrderHelper.CompletionListener() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    Logger.instance.log("Payment", "item purchased");
                    finish();
                }
            }
        };
        helper.setIssueListener(new IssueOrderHelper.OrderListener() {
            @Override
            public void onSignUp(GetIssuesResponse forIssue) {
                startActivity(PressReaderApp.App.getIntents().createSignUpIntent(forIssue));
            }

            @Override
            public void onSignIn(GetIssuesResponse forIssue) {
                startActivity(PressReaderApp.App.getIntents().createSignInIntent(false, forIssue));
            }
        });

        return helper;
    }
}
