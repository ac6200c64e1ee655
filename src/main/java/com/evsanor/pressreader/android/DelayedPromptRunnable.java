package com.evsanor.pressreader.android;

/**
 * Delayed prompt check; by the time it runs the activity may be finishing, or the controls popup
 * may be open.
 */
final class DelayedPromptRunnable implements Runnable {
    final IssueLoadedAction this$1;

    DelayedPromptRunnable(IssueLoadedAction newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void run() {
        if (!this.this$1.this$0.isFinishing() && !this.this$1.this$0.toolTips.popup.isShowing() && this.this$1.this$0.isActive && PressReaderApp.App.getConfig().isPromptEnabled()) {
            this.this$1.this$0.showDelayedPrompt();
        }
    }
}
