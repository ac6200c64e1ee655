package com.evsanor.pressreader.android.core.downloading;

import android.app.Service;

import com.evsanor.pressreader.android.core.Logger;

/**
 * The base of the app's services: it logs when they come and go.
 */
public abstract class BaseService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        // Logged after super.onCreate() and, on destroy, before super.onDestroy(), so both
        // messages fall while the service is set up.
        Logger.instance.debug("Service", getClass().getSimpleName() + " created");
    }

    @Override
    public void onDestroy() {
        Logger.instance.debug("Service", getClass().getSimpleName() + " destroyed");
        super.onDestroy();
    }
}
