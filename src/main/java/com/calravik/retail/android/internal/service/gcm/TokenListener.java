/*
 * register only forwards to refreshToken, so implementations define only refreshToken.
 */
package com.calravik.retail.android.internal.service.gcm;

/** Registers the device for the server's push messages (quick sync) of a project. */
public interface TokenListener {
    void refreshToken(String projectId);

    default void register(String projectId) {
        refreshToken(projectId);
    }
}
