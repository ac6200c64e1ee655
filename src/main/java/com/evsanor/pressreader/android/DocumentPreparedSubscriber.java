package com.evsanor.pressreader.android;

import rx.Subscriber;

/**
 * Takes the result of the document preparation on the main thread: once the words of the pages
 * are read, the page view is drawn again with the search highlights.
 */
final class DocumentPreparedSubscriber extends Subscriber<Object> {
    final IssueLoadedAction parent;

    DocumentPreparedSubscriber(IssueLoadedAction issueLoadedAction) {
        this.parent = issueLoadedAction;
    }

    @Override
    public final void onCompleted() {
    }

    @Override
    public final void onError(Throwable e) {
        // Errors are only logged, and the page stays without highlights.
        e.printStackTrace();
    }

    @Override
    public final void onNext(Object prepared) {
        NewspaperView activity = parent.activity;
        // Only a TRUE result redraws, and only if the activity has not finished while preparation
        // ran.
        if (Boolean.TRUE.equals(prepared) && !activity.isFinishing() && activity.currentRenderView() != null) {
            activity.currentRenderView().invalidate();
        }
    }
}
