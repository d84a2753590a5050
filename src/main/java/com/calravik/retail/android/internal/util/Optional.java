/*
 * Abstract base whose subclasses decide whether a value is present; getOrElse returns other when
 * empty, so it never calls get on Absent.
 */
package com.calravik.retail.android.internal.util;

import java.io.Serializable;

/** A value that may be absent: {@link Present} holds one, {@link Absent} holds none. */
public abstract class Optional<T> implements Serializable {
    public abstract boolean isEmpty();

    public abstract T get();

    public final boolean isAbsent() {
        return isEmpty();
    }

    public final T getOrElse(T other) {
        return isEmpty() ? other : get();
    }
}
