package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

/**
 * Lets the issue's download go on off the main thread, which brings the page list it lacks; it
 * emits nothing, only completion.
 */
final class BackgroundSyncOnSubscribe implements Observable.OnSubscribe {
    final IssueLoadedAction this$1;

    BackgroundSyncOnSubscribe(IssueLoadedAction newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        this.this$1.this$0.issue.download(false);
        subscriber.onCompleted();
    }
}
