/*
 * Text-change callback that passes each changed text from the suggestion view straight to its Rx
 * subscriber's onNext, with no filtering; nothing here completes or fails the stream.
 */
package com.evsanor.pressreader.android;

import rx.Subscriber;

import com.evsanor.pressreader.android.view.suggestions.SuggestionView;

final class TextCallbackImpl implements SuggestionView.TextCallback {
    final TextCallbackBinder parent;
    final Subscriber subscriber;

    TextCallbackImpl(TextCallbackBinder textCallbackBinder, Subscriber subscriber) {
        this.parent = textCallbackBinder;
        this.subscriber = subscriber;
    }

    @Override
    public final void onTextChanged(String text) {
        this.subscriber.onNext(text);
    }
}
