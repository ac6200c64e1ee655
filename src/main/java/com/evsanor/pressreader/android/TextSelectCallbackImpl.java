/*
 * Text-select callback that passes each selected text from the suggestion view straight to its Rx
 * subscriber's onNext, with no filtering; nothing here completes or fails the stream.
 */
package com.evsanor.pressreader.android;

import rx.Subscriber;

import com.evsanor.pressreader.android.view.suggestions.SuggestionView;

final class TextSelectCallbackImpl implements SuggestionView.TextSelectCallback {
    final TextSelectCallbackBinder parent;
    final Subscriber subscriber;

    TextSelectCallbackImpl(TextSelectCallbackBinder textSelectCallbackBinder, Subscriber subscriber) {
        this.parent = textSelectCallbackBinder;
        this.subscriber = subscriber;
    }

    @Override
    public final void onTextSelected(String text) {
        this.subscriber.onNext(text);
    }
}
