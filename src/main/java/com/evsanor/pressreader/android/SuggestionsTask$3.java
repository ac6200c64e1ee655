package com.evsanor.pressreader.android;

import android.view.View;

final class SuggestionsTask$3 implements View.OnClickListener {
    final SuggestionsTask val$this$1;
    final OpinionTrendsActivity.OpinionViewHolder val$holder;
    final OpinionTrendsActivity.OpinionItem val$item;

    SuggestionsTask$3(SuggestionsTask outer, OpinionTrendsActivity.OpinionItem item, OpinionTrendsActivity.OpinionViewHolder holder) {
        super();
        this.val$this$1 = outer;
        this.val$item = item;
        this.val$holder = holder;
    }

    @Override
    public final void onClick(View view) {
        // Taps are ignored while this item is busy. The spinner replaces the icon only when
        // toggleItem returns true, and the callback restores the icon.
        if(!OpinionTrendsActivity.isBusy(this.val$this$1.activity, this.val$item)) {
            if(OpinionTrendsActivity.toggleItem(this.val$this$1.activity, this.val$item, new SuggestionsTask$3$1(this))) {
                this.val$holder.icon.setVisibility(4);
                this.val$holder.progress.setVisibility(0);
            }
        }
    }
}
