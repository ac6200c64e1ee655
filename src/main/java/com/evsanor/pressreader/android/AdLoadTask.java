/*
 * Loads ad descriptions off the UI thread and then schedules each one as a popup over the
 * library's flipper view. doInBackground asks LocalResourceChecker for the ads of the current
 * service. onPostExecute builds one popup per ad and gives it a timer that shows it after the ad's
 * delay and hides it after delay plus duration. A failed load yields null, and then onPostExecute
 * returns without showing anything.
 */
package com.evsanor.pressreader.android;

import android.os.AsyncTask;
import android.view.View;

import com.evsanor.pressreader.android.core.LocalResourceChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.ads.AdInfo;
import com.evsanor.pressreader.android.view.AdPopup;
import com.evsanor.pressreader.android.view.AdPopupHideTask;
import com.evsanor.pressreader.android.view.AdPopupShowTask;

import java.util.List;
import java.util.Timer;

final class AdLoadTask extends AsyncTask<Void, Void, List<AdInfo>> {

    final MyLibrary library;

    AdLoadTask(MyLibrary library) {
        this.library = library;
    }


    @Override
    protected final List<AdInfo> doInBackground(Void[] params) {
        return loadAds();
    }

    @Override
    protected final void onPostExecute(List<AdInfo> ads) {
        super.onPostExecute(ads);
        if (ads == null) {
            return;
        }
        View parent = library.findViewById(R.id.flipper);
        for (AdInfo ad : ads) {
            AdPopup popup = new AdPopup(library, parent, ad);
            AdPopupShowTask showTask = new AdPopupShowTask(popup);
            AdPopupHideTask hideTask = new AdPopupHideTask(popup);
            // show after the ad's delay, hide once its duration has passed
            popup.autoCloseTimer = new Timer();
            popup.autoCloseTimer.schedule(showTask, popup.adInfo.delay);
            // Both times are counted from scheduling. With a delay of 2000 and a duration of 5000,
            // the popup shows at 2000 ms and hides at 7000 ms, five seconds after it appears.
            popup.autoCloseTimer.schedule(hideTask, popup.adInfo.duration + popup.adInfo.delay);
        }
    }

    private static List<AdInfo> loadAds() {
        try {
            Service service = ServiceRegistry.getCurrent();
            return LocalResourceChecker.getAds(service);
        } catch (Exception e) {
            // Any exception from looking up the service or the ads is printed, and the method
            // falls through to return null.
            e.printStackTrace();
        }
        return null;
    }
}
