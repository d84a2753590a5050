/*
 * A bean whose show field starts at 0 and changes only through setShow or a direct write to the
 * public field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the activity to show the signed-out state; show 1 means signed out.
 */
public class ShowLogOutEvent {
    public int show = 0;

    public int getShow() {
        return show;
    }

    public void setShow(int show) {
        this.show = show;
    }
}
