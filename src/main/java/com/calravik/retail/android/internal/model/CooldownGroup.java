/*
 * Serializable pair of a cooldown group id and its length in seconds; each Match holds a list of
 * these by reference.
 */
package com.calravik.retail.android.internal.model;

import java.io.Serializable;

public final class CooldownGroup implements Serializable {
    private final String id;
    private final int cooldownSeconds;

    public CooldownGroup(String id, int cooldownSeconds) {
        this.id = id;
        this.cooldownSeconds = cooldownSeconds;
    }

    public String getId() {
        return id;
    }

    public int getCooldownSeconds() {
        return cooldownSeconds;
    }
}
