package com.evsanor.pressreader.android.core.util;

import java.util.concurrent.TimeUnit;

public final class RetryWithDelay implements rx.b.e {
    final int delayMillis;
    final int maxRetries;
    int retryCount;

    @java.lang.Override
    public final Object call(Object obj) {
        return ((rx.b_2) obj).b(new rx.b.e() {
            @java.lang.Override
            public final Object call(Object obj) {
                Throwable th = (Throwable) obj;
                int retryCount = RetryWithDelay.this.retryCount + 1;
                RetryWithDelay.this.retryCount = retryCount;
                return retryCount < RetryWithDelay.this.maxRetries ? rx.b_2.a((long) RetryWithDelay.this.delayMillis, TimeUnit.MILLISECONDS) : rx.b_2.b(th);
            }
        });
    }

    public RetryWithDelay() {
        this.maxRetries = 5;
        this.delayMillis = 2000;
        this.retryCount = 0;
    }
}
