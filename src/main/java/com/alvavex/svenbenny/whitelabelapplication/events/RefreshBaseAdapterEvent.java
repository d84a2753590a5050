/*
 * Carries one public flag, refresh, which the constructor sets; receivers read it directly.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the issue grids to redraw their adapters.
 */
public class RefreshBaseAdapterEvent {
    public boolean refresh;

    public RefreshBaseAdapterEvent(boolean refresh) {
        this.refresh = refresh;
    }
}
