/*
 * Emits one Boolean, whether the index of the activity's issue prepared its document, then
 * completes, doing the work when subscribed.
 */
package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

final class PrepareDocumentOnSubscribe implements Observable.OnSubscribe {
    final IssueLoadedAction action;

    PrepareDocumentOnSubscribe(IssueLoadedAction issueLoadedAction) {
        this.action = issueLoadedAction;
    }

    @Override
    public final void call(Object obj) {
        // The raw OnSubscribe gets an untyped subscriber, hence the cast.
        Subscriber subscriber = (Subscriber) obj;
        subscriber.onNext(Boolean.valueOf(this.action.activity.issue.index.prepareDocument(new int[0])));
        subscriber.onCompleted();
    }
}
