package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

/**
 * Runs prepareDocument on the io scheduler and emits its boolean result once, then completes.
 */
final class NewspaperView$23$2 implements Observable.OnSubscribe {
    final NewspaperView$23 this$1;

    NewspaperView$23$2(NewspaperView$23 newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        subscriber.onNext(Boolean.valueOf(this.this$1.this$0.libraryIssue.prepareDocument(new int[0])));
        subscriber.onCompleted();
    }
}
