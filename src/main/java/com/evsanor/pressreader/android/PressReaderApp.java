package com.evsanor.pressreader.android;

import android.app.Application;

import com.evsanor.pressreader.android.core.AlertDialogs;
import com.evsanor.pressreader.android.core.Logger;
import com.evsanor.pressreader.android.core.NetworkMonitor;
import com.evsanor.pressreader.android.core.ServiceCatalogs;
import com.evsanor.pressreader.android.core.ServiceRegistrar;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.Tasks;
import com.evsanor.pressreader.android.core.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.core.config.AppInfo;
import com.evsanor.pressreader.android.core.config.Configuration;
import com.evsanor.pressreader.android.core.preferences.UserSettings;

/**
 * The application object. Its static instance is the one way in to the app's services:
 * settings, configuration, registered services, the task queue, dialogs and analytics.
 */
public class PressReaderApp extends Application {
    public static PressReaderApp App;

    /** What the app and the device are: version, model, device id, default service. */
    public AppInfo config;

    private UserSettings userSettings;
    private Configuration configuration;
    private Tasks taskQueue;
    private ServiceRegistrar serviceRegistrar;
    private ServiceCatalogs serviceCatalogs;
    private AlertDialogs dialogs;
    private AnalyticsTracker analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        App = this;
        Logger.instance.log("PressReaderApp", "starting");
        userSettings = new UserSettings(this);
        config = new AppInfo(this);
        configuration = new Configuration(this);
        taskQueue = new Tasks();
        dialogs = new AlertDialogs();
        analytics = new AnalyticsTracker(this);
        serviceRegistrar = new ServiceRegistrar();
        NetworkMonitor.init(this);
        ServiceRegistry.load();
        serviceCatalogs = new ServiceCatalogs();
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

    public AlertDialogs getDialogs() {
        return dialogs;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
