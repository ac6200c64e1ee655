/*
 * Reloads the activity's data when run, unless the activity is already finishing.
 */
package com.evsanor.pressreader.android;

final class OpinionDelayedReload implements Runnable {
    final OpinionTrendsActivity this$0;

    OpinionDelayedReload(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        if(!this.this$0.isFinishing()) {
            this.this$0.reloadData();
        }
    }
}
