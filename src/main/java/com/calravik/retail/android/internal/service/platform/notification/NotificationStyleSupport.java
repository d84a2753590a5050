/*
 * Holds a single shared object, made once when the class loads.
 */
package com.calravik.retail.android.internal.service.platform.notification;

public final class NotificationStyleSupport {
    /** Read before each platform style is made. */
    public static final Object marker = new Object();
}
