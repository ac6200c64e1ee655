package com.evsanor.pressreader.android;

import android.view.View;

final class OpinionTrendsActivity$27$3 implements View.OnClickListener {
    final OpinionTrendsActivity$27 val$this$1;
    final OpinionTrendsActivity.OpinionViewHolder val$holder;
    final OpinionTrendsActivity.OpinionItem val$item;

    OpinionTrendsActivity$27$3(OpinionTrendsActivity$27 outer, OpinionTrendsActivity.OpinionItem item, OpinionTrendsActivity.OpinionViewHolder holder) {
        super();
        this.val$this$1 = outer;
        this.val$item = item;
        this.val$holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Taps are ignored while this item is busy. The spinner replaces the icon only when
        // toggleItem returns true, and the callback restores the icon.
        if(!OpinionTrendsActivity.isBusy(this.val$this$1.this$0, this.val$item)) {
            if(OpinionTrendsActivity.toggleItem(this.val$this$1.this$0, this.val$item, new OpinionTrendsActivity$27$3$1(this))) {
                this.val$holder.icon.setVisibility(4);
                this.val$holder.progress.setVisibility(0);
            }
        }
    }
}
