/*
 * The non-empty Optional, holding one value; equals and hashCode follow the held value.
 */
package com.calravik.retail.android.internal.util;

public final class Present<T> extends Optional<T> {
    private final T value;

    public Present(T value) {
        // Null is rejected here, so get never returns null; use Optionals.ofNullable for values
        // that may be null.
        if (value == null) {
            throw new NullPointerException();
        }
        this.value = value;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Present && value.equals(((Present<?>) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "Present(" + value + ")";
    }
}
