/*
 * Carries no result and no error, only the fact that the work is finished.
 */
package com.calravik.retail.android.internal.util;

/** Told once a piece of background work of the service has finished. */
public interface ServiceCallback {
    void onDone();
}
