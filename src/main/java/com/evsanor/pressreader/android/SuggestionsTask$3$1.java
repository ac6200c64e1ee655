package com.evsanor.pressreader.android;

import java.util.List;

final class SuggestionsTask$3$1 implements Runnable {
    final SuggestionsTask$3 this$2;

    SuggestionsTask$3$1(SuggestionsTask$3 outer) {
        super();
        this.this$2 = outer;
    }

    /**
     * Runs after a follow toggle completes. It restores the icon for the new state, hides the
     * progress, and syncs the same item in the results list.
     */
    @Override
    public final void run() {
        int index = 0;
        this.this$2.val$holder.icon.setImageResource((this.this$2.val$item.following ? R.drawable.i_check : R.drawable.i_plus_gray));
        // 0 is VISIBLE and 4 is INVISIBLE, so the hidden progress keeps its layout space.
        this.this$2.val$holder.icon.setVisibility(0);
        this.this$2.val$holder.progress.setVisibility(4);
        if(this.this$2.val$this$1.activity.resultsView.getCurrentList().getAdapter() == null) {
            return;
        }

        List<OpinionTrendsActivity.OpinionItem> items = ((OpinionTrendsActivity.OpinionAdapter)this.this$2.val$this$1.activity.resultsView.getCurrentList().getAdapter()).items;
        if(items == null) {
            return;
        }

        while(index < items.size()) {
            // Items match by id using ==. Only the first match is updated, and
            // notifyItemChanged(index) is called for that position.
            if(items.get(index).id == this.this$2.val$item.id) {
                items.get(index).following = this.this$2.val$item.following;
                this.this$2.val$this$1.activity.resultsView.getCurrentList().getAdapter().notifyItemChanged(index);
                break;
            }

            ++index;
        }
    }
}
