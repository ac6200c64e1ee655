/*
 * Runs two seconds after an issue loads. It shows the delayed prompt only when the screen is still
 * active and not finishing, no tooltip popup is showing, and the config enables prompts.
 */
package com.evsanor.pressreader.android;

final class DelayedPromptRunnable implements Runnable {
    final IssueLoadedAction action;

    DelayedPromptRunnable(IssueLoadedAction issueLoadedAction) {
        this.action = issueLoadedAction;
    }

    @Override
    public final void run() {
        if (!this.action.activity.isFinishing() && !this.action.activity.toolTips.popup.isShowing() && this.action.activity.isActive && PressReaderApp.App.getConfig().isPromptEnabled()) {
            this.action.activity.showDelayedPrompt();
        }
    }
}
