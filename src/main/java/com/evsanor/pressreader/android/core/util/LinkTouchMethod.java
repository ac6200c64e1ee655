/*
 * A link movement method that, when a finger lifts over a URLSpan, calls a listener instead of
 * passing the event to LinkMovementMethod; other touches go to the base class.
 */
package com.evsanor.pressreader.android.core.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class LinkTouchMethod extends LinkMovementMethod {
    private OnLinkClickListener listener;

    @Override
    public final boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // The next lines move the touch point into layout space: for example, x 50 with 10 px
            // left padding and no scroll becomes 40.
            int x = (int)motionEvent.getX();
            int y = (int)motionEvent.getY();
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();
            x += textView.getScrollX();
            y += textView.getScrollY();
            Layout layout = textView.getLayout();
            int clickedSpanIndex = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // A zero-length range at the touched offset returns the spans that cover that
            // character.
            URLSpan[] urlSpans = spannable.getSpans(clickedSpanIndex, clickedSpanIndex, URLSpan.class);
            if (urlSpans.length != 0) {
                // The URL is read but discarded, so the listener gets no argument.
                urlSpans[0].getURL();
                if (listener != null) {
                    listener.onLinkClick();
                }
                // Consuming the event means the base class never handles the tap, even when
                // listener is null.
                return true;
            }
        }
        return super.onTouchEvent(textView, spannable, motionEvent);
    }

    public static MovementMethod create(OnLinkClickListener listener) {
        LinkTouchMethod result = new LinkTouchMethod();
        result.listener = listener;
        return result;
    }

    public interface OnLinkClickListener {
        void onLinkClick();
    }
}
