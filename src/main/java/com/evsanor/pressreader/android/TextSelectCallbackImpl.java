package com.evsanor.pressreader.android;

import rx.Subscriber;

import com.evsanor.pressreader.android.view.suggestions.SuggestionView;

/**
 * Sends every text selected in the suggestion view to the bound subscriber.
 */
final class TextSelectCallbackImpl implements SuggestionView.TextSelectCallback {
    final TextSelectCallbackBinder parent;
    final Subscriber subscriber;

    TextSelectCallbackImpl(TextSelectCallbackBinder textSelectCallbackBinder, Subscriber f2) {
        this.parent = textSelectCallbackBinder;
        this.subscriber = f2;
    }

    @Override
    public final void onTextSelected(String str) {
        // Forwards the selected string as is.
        this.subscriber.onNext(str);
    }
}
