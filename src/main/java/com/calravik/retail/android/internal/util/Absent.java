/*
 * The empty Optional, kept as one shared instance that is cast to any type; the unchecked cast
 * holds no value that could have the wrong type.
 */
package com.calravik.retail.android.internal.util;

public final class Absent<T> extends Optional<T> {
    private static final Absent<Object> INSTANCE = new Absent<Object>();

    @SuppressWarnings("unchecked")
    public static <T> Absent<T> instance() {
        return (Absent<T>) INSTANCE;
    }

    public static <T> Absent<T> empty() {
        return instance();
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public T get() {
        // Always throws; check isEmpty or use getOrElse first.
        throw new IllegalStateException("Absent.get()");
    }

    @Override
    public boolean equals(Object o) {
        // All Absent objects are equal to each other, and readResolve makes deserialization return
        // the shared instance.
        return o instanceof Absent;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
