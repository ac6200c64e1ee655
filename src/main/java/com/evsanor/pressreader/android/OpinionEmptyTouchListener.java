/*
 * Treats a touch on the view as a request for more opinions and consumes the event.
 */
package com.evsanor.pressreader.android;

import android.view.MotionEvent;
import android.view.View;

final class OpinionEmptyTouchListener implements View.OnTouchListener {
    final OpinionTrendsActivity this$0;

    OpinionEmptyTouchListener(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        this.this$0.loadMore();
        // Returning true consumes each event, so every event of one gesture calls loadMore again.
        return true;
    }
}
