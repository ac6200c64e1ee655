/*
 * Maps a stream of errors to delayed retries, using a counter shared by every use of the instance.
 */
package com.evsanor.pressreader.android.core.util;

import java.util.concurrent.TimeUnit;

public final class RetryWithDelay implements rx.functions.Func1 {
    final int delayMillis;
    final int maxRetries;
    int retryCount;

    @java.lang.Override
    public final Object call(Object obj) {
        return ((rx.Observable) obj).flatMap(new rx.functions.Func1() {
            @java.lang.Override
            public final Object call(Object obj) {
                Throwable th = (Throwable) obj;
                int retryCount = RetryWithDelay.this.retryCount + 1;
                RetryWithDelay.this.retryCount = retryCount;
                // With maxRetries 5, errors 1 to 4 each start a 2000 ms timer, and the fifth is
                // re-emitted. The count never resets.
                return retryCount < RetryWithDelay.this.maxRetries ? rx.Observable.timer(RetryWithDelay.this.delayMillis, TimeUnit.MILLISECONDS) : rx.Observable.error(th);
            }
        });
    }

    public RetryWithDelay() {
        this.maxRetries = 5;
        this.delayMillis = 2000;
        this.retryCount = 0;
    }
}
