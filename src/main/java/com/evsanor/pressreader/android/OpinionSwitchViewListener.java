/*
 * Hands every click on the view to the activity's switchView, with no checks of its own.
 */
package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionSwitchViewListener implements View.OnClickListener {
    final OpinionTrendsActivity this$0;

    OpinionSwitchViewListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        this.this$0.switchView();
    }
}
