package com.evsanor.pressreader.android.view;

import java.util.TimerTask;

/**
 * Timer task that hides its popup once the ad's time is up and ends the popup's timer; the work is
 * handed to the anchor view's UI thread, where the popup was shown.
 */
public final class AdPopupHideTask extends TimerTask {
    final AdPopup adPopup;

    public AdPopupHideTask(AdPopup adPopup) {
        super();
        this.adPopup = adPopup;
    }

    @Override
    public final void run() {
        // run is called on the Timer's thread. The dismiss goes to the UI thread, where the popup
        // is checked again because it may already be closed.
        adPopup.anchorView.post(new Runnable() {
            @Override
            public void run() {
                if (adPopup.isShowing()) {
                    adPopup.dismiss();
                }
            }
        });
        // Cancelling from inside the task makes this run the last one of the timer.
        if (adPopup.autoCloseTimer != null) {
            adPopup.autoCloseTimer.cancel();
        }
    }
}
