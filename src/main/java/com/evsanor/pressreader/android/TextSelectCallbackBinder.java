/*
 * Rx OnSubscribe that, on each subscription, sets the suggestion view's text-select callback to
 * one that feeds selected text to that subscriber. A later subscription replaces the callback, so
 * only the newest subscriber is notified.
 */
package com.evsanor.pressreader.android;

import rx.Subscriber;

import com.evsanor.pressreader.android.view.suggestions.SuggestionView;

final class TextSelectCallbackBinder implements rx.Observable.OnSubscribe {
    final OpinionTrendsActivity activity;
    final SuggestionView suggestionView;

    TextSelectCallbackBinder(OpinionTrendsActivity opinionTrendsActivity, SuggestionView suggestionView) {
        this.activity = opinionTrendsActivity;
        this.suggestionView = suggestionView;
    }

    @Override
    public final void call(Object obj) {
        this.suggestionView.textSelectCallback = new TextSelectCallbackImpl(this, (Subscriber) obj);
    }
}
