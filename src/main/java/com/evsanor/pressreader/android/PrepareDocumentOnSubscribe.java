package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

/**
 * Runs prepareDocument on the io scheduler and emits its boolean result once, then completes.
 */
final class PrepareDocumentOnSubscribe implements Observable.OnSubscribe {
    final IssueLoadedAction this$1;

    PrepareDocumentOnSubscribe(IssueLoadedAction newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        subscriber.onNext(Boolean.valueOf(this.this$1.this$0.issue.index.prepareDocument(new int[0])));
        subscriber.onCompleted();
    }
}
