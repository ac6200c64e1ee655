package com.evsanor.pressreader.android;

final class OpinionTrendsActivity$22 implements Runnable {
    final OpinionTrendsActivity this$0;

    OpinionTrendsActivity$22(OpinionTrendsActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Skips the reload once the activity is finishing, since this may run after the user has
        // left.
        if(!this.this$0.isFinishing()) {
            this.this$0.reloadData();
        }
    }
}
