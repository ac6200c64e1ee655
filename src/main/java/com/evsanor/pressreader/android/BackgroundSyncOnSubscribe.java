package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

/**
 * Lets the issue's download go on off the main thread, which brings the page list it lacks; it
 * emits nothing, only completion.
 */
final class BackgroundSyncOnSubscribe implements Observable.OnSubscribe {
    final IssueLoadedAction action;

    BackgroundSyncOnSubscribe(IssueLoadedAction issueLoadedAction) {
        this.action = issueLoadedAction;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        // Runs on the subscribing thread and blocks it until download returns; an exception there
        // skips onCompleted.
        this.action.activity.issue.download(false);
        subscriber.onCompleted();
    }
}
