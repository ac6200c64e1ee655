package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

/**
 * Runs access$5600 off the main thread; it emits nothing, only completion.
 */
final class NewspaperView$23$3 implements Observable.OnSubscribe {
    final NewspaperView$23 this$1;

    NewspaperView$23$3(NewspaperView$23 newspaperView$23) {
        this.this$1 = newspaperView$23;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        NewspaperView.access$5600(this.this$1.this$0);
        subscriber.onCompleted();
    }
}
