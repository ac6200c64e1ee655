package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.CrashReporter;
import com.evsanor.pressreader.android.core.IssueOrderHelper;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.MainThreadHandler;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistrar;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.SubscriptionManager;
import com.evsanor.pressreader.android.core.SubscriptionStatus;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.account.AccountState;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.catalog.CatalogUpdater;
import com.evsanor.pressreader.android.core.catalog.FavoritesManager;
import com.evsanor.pressreader.android.core.catalog.db.ServiceCatalog;
import com.evsanor.pressreader.android.core.graphics.DrawableCache;
import com.evsanor.pressreader.android.core.config.AppInfo;
import com.evsanor.pressreader.android.core.config.Configuration;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.resources.ResourceUrl;
import com.evsanor.pressreader.android.core.resources.ResourceUrlDownloader;
import com.evsanor.pressreader.android.core.mylibrary.MyLibrary2;
import com.evsanor.pressreader.android.core.mylibrary.SearchIndex;
import com.evsanor.pressreader.android.core.preferences.UserSettings;
import com.evsanor.pressreader.android.se.SeConfig;
import com.evsanor.pressreader.android.social.SocialAuthManager;

/**
 * The application object. Its static instance is the one way in to the app's services:
 * settings, configuration, registered services, the task queue, dialogs and analytics.
 */
public class PressReaderApp extends Application {
    /**
     * Set at the start of onCreate. Static members such as isPdfMode and PdfLicense.getDeviceId
     * read it, so they can only be used after that.
     */
    public static PressReaderApp App;
    /** The app crashed when it last ran: the library asks whether to send the reports. */
    public static boolean crashOccurred;

    /** What the app and the device are: version, model, device id, default service. */
    public AppInfo config;
    /** The licence the PDF renderer is opened with (R.string.pdf_license_key, pdf_license_owner). */
    public PdfLicense pdfLicense;

    private UserSettings userSettings;
    private Configuration configuration;
    private Tasks taskQueue;
    private ServiceRegistrar serviceRegistrar;
    private ServiceCatalogs serviceCatalogs;
    /**
     * Final fields like this one are built with the object, before onCreate and before App is set.
     */
    private final FavoritesManager favoritesManager = new FavoritesManager();
    private AlertDialogs dialogs;
    private AnalyticsTracker analytics;
    private CrashReporter crashReporter;
    private MyLibrary2 myLibrary;
    private final SearchIndex searchIndex = new SearchIndex();
    private final SubscriptionManager subscriptions = new SubscriptionManager();
    private ReaderIntents intents;
    private CatalogUpdater catalogUpdater;
    private final DrawableCache imageCache = new DrawableCache();
    private HotzoneController hotzone;
    private SocialAuthManager socialAuthManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any service is built below, so code run during construction that reaches
        // App finds it set.
        App = this;
        Logger.instance.log("PressReaderApp", "starting");
        userSettings = new UserSettings(this);
        // pdfLicense only reads config.deviceId when getDeviceId is called, so its place in this
        // order does not matter.
        config = new AppInfo(this);
        pdfLicense = new PdfLicense(getString(R.string.pdf_license_key), getString(R.string.pdf_license_owner));
        // The se edition is selected by its resource or, in runs and tests, by the setting.
        configuration = userSettings.getPreferences().getBoolean("se_edition", getResources().getBoolean(R.bool.se_edition))
                ? new SeConfig(this) : new Configuration(this);
        taskQueue = new Tasks();
        dialogs = new AlertDialogs();
        analytics = new AnalyticsTracker(this);
        serviceRegistrar = new ServiceRegistrar();
        NetworkMonitor.init(this);
        ServiceRegistry.load();
        serviceCatalogs = new ServiceCatalogs();
        crashReporter = new CrashReporter(this);
        // Decided once, at startup, from the reports left by the previous run.
        crashOccurred = crashReporter.hasReports();
        myLibrary = new MyLibrary2();
        intents = new ReaderIntents(this);
        // Built after serviceCatalogs, which it is given.
        catalogUpdater = new CatalogUpdater(serviceCatalogs);
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    public Configuration getConfig() {
        return configuration;
    }

    public Tasks getTaskQueue() {
        return taskQueue;
    }

    public ServiceRegistrar getServiceRegistrar() {
        return serviceRegistrar;
    }

    public ServiceCatalogs getServiceCatalogs() {
        return serviceCatalogs;
    }

    public ReaderIntents getIntents() {
        return intents;
    }

    /** The local copy of the services' catalogs, which the store's lists query. */
    public ServiceCatalog getCatalog() {
        return ServiceCatalog.DEFAULT;
    }

    /** The user's favourite publications across the services. */
    public FavoritesManager getFavoritesManager() {
        return favoritesManager;
    }

    public CatalogUpdater getCatalogUpdater() {
        return catalogUpdater;
    }

    /** The app-wide image cache, which also runs image tasks. */
    public DrawableCache getImageCache() {
        return imageCache;
    }

    public AlertDialogs getDialogs() {
        return dialogs;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * The social networks to sign in and share with. Made when a service is registered or on
     * first use: it asks the server for the networks of the current service then (in the
     * background), and again on a later use while it lists none (no service was set up yet, or
     * the server could not be reached).
     */
    public synchronized SocialAuthManager getSocialAuthManager() {
        // While the manager lists no providers, every call replaces it with a new one, so callers
        // should not hold on to an empty instance. The method is synchronized so concurrent
        // callers share a single manager.
        if (socialAuthManager == null || socialAuthManager.getVisibleProviders().isEmpty()) {
            socialAuthManager = new SocialAuthManager();
        }
        return socialAuthManager;
    }

    /**
     * Whether the device is in a sponsored hot zone, where reading is free. The controller starts
     * with the first screen that asks (the store, an issue): it downloads the hot-zone access
     * points, and polls the status while a screen subscribes.
     */
    public synchronized HotzoneController getHotzone() {
        // Created on first request. The method is synchronized, so there is only ever one
        // controller.
        if (hotzone == null) {
            hotzone = new HotzoneController();
        }
        return hotzone;
    }

    /** Told of the beacons in range on each ranging pass: the hot-zone controller. */
    public HotzoneController getBeaconMonitor() {
        // The same instance that getHotzone returns.
        return getHotzone();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before the help opens: the help center's address comes with the server's list of resources,
     * which is asked for again while the address is not known.
     */
    public void prepareHelp() {
        // Each call made while the address is still empty starts the download again.
        if (TextUtils.isEmpty(ResourceUrl.helpCenter.resolve(null))) {
            ResourceUrlDownloader.start();
        }
    }

    /** Shows the app's start screen, from the background too. */
    public void bringToFront() {
        // The application context is not an activity, so Android needs FLAG_ACTIVITY_NEW_TASK to
        // start an activity from it.
        startActivity(ReaderIntents.home().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** What the account in use may do; a new snapshot on each call. */
    public AccountState account() {
        return AccountState.current(userSettings, configuration);
    }

    /** Whether the registered services have subscriptions; a new snapshot on each call. */
    public SubscriptionStatus getSubscriptionStatus() {
        // Never cached: callers that need a current view must call this again.
        return new SubscriptionStatus();
    }

    /** The publications the accounts subscribe to. */
    public SubscriptionManager subscriptions() {
        return subscriptions;
    }

    /** The order flow of an issue that the caller names with setIssue or the order context. */
    public IssueOrderHelper createOrderHelper(Activity activity) {
        return new IssueOrderHelper(activity);
    }

    /** The order flow of the issue in the screen's own order context, which it shares. */
    public IssueOrderHelper createOrderHelper(Activity activity, IssueOrderHelper.OrderContext orderContext) {
        return new IssueOrderHelper(activity, orderContext);
    }

    /** Readies what posting UI work from any thread needs: the main-thread handler. */
    public void prepareUi() {
        MainThreadHandler.init();
    }

    /** The issues of the library. */
    public MyLibrary2 getMyLibrary() {
        return myLibrary;
    }

    /** The articles of the downloaded issues, for the library's search. */
    public SearchIndex getSearchIndex() {
        return searchIndex;
    }

    public CrashReporter getCrashReporter() {
        return crashReporter;
    }

    /** Issues are downloaded as PDF files rather than page pictures (a setting of the build). */
    public static boolean isPdfMode() {
        // Reads App, so onCreate must already have run.
        return App.getResources().getBoolean(R.bool.pdf_mode);
    }

    /** The PDF renderer's licence, as the build gives it. */
    public static final class PdfLicense {
        /**
         * The same value getKey returns.
         */
        public final String key;
        public final String owner;

        PdfLicense(String key, String owner) {
            this.key = key;
            this.owner = owner;
        }

        public String getKey() {
            return key;
        }

        /** The device the licence is used on. */
        public String getDeviceId() {
            // Read when called, so it gives the device id of the AppInfo in use at that moment.
            return App.config.deviceId;
        }
    }
}
