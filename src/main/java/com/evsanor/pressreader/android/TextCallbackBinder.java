/*
 * Rx OnSubscribe that, on each subscription, sets the suggestion view's text callback to one that
 * feeds typed text to that subscriber. A later subscription replaces the callback, so only the
 * newest subscriber receives text.
 */
package com.evsanor.pressreader.android;

import rx.Subscriber;

import com.evsanor.pressreader.android.view.suggestions.SuggestionView;

final class TextCallbackBinder implements rx.Observable.OnSubscribe {
    final OpinionTrendsActivity activity;
    final SuggestionView suggestionView;

    TextCallbackBinder(OpinionTrendsActivity opinionTrendsActivity, SuggestionView suggestionView) {
        this.activity = opinionTrendsActivity;
        this.suggestionView = suggestionView;
    }

    @Override
    public final void call(Object obj) {
        this.suggestionView.textCallback = new TextCallbackImpl(this, (Subscriber) obj);
    }
}
