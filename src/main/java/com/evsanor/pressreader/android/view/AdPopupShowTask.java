/*
 * A timer task that shows an AdPopup: run executes on the timer's thread, so it posts to the
 * popup's anchor view, which sets the animation style and shows the popup at its gravity with no
 * offset.
 */
package com.evsanor.pressreader.android.view;

import java.util.TimerTask;

import com.evsanor.pressreader.android.R;

public final class AdPopupShowTask extends TimerTask {
    final AdPopup adPopup;

    public AdPopupShowTask(AdPopup adPopup) {
        super();
        this.adPopup = adPopup;
    }

    @Override
    public final void run() {
        adPopup.anchorView.post(new Runnable() {
            @Override
            public void run() {
                adPopup.setAnimationStyle(R.style.PopupAnimation);
                adPopup.showAtLocation(adPopup.anchorView, adPopup.gravity, 0, 0);
            }
        });
    }
}
