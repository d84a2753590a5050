/*
 * Wraps a value as Present, or returns the shared Absent for null.
 */
package com.calravik.retail.android.internal.util;

public final class Optionals {
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Absent.<T>instance() : new Present<T>(value);
    }
}
