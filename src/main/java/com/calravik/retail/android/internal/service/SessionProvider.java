/*
 * Holds one random UUID string made when the class loads; all three getters return it, so every
 * instance and caller in the process sees the same id.
 */
package com.calravik.retail.android.internal.service;

import java.util.UUID;

/** Id of the current run of the app process; events carry it. */
public final class SessionProvider {
    private static final String SESSION = UUID.randomUUID().toString();

    public String getSessionId() {
        return SESSION;
    }

    public String getSession() {
        return SESSION;
    }

    public String getId() {
        return SESSION;
    }
}
