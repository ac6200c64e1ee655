package com.evsanor.pressreader.android.core;

/**
 * A mutable box for one value, for results that anonymous listeners and dialog buttons fill in
 * or share with the code that created them.
 */
public final class Holder<T> {
    /**
     * Null until set when made with the no-argument constructor.
     */
    public T value;

    public Holder() {
    }

    public Holder(T value) {
        this.value = value;
    }
}
