/*
 * Holds only the outcome flag, which the constructor sets; showing any dialog is left to whatever
 * receives the event.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Result of sending the customer support form: true when the server accepted it.
 */
public class ShowFeedbackDialog {
    public boolean success;

    public ShowFeedbackDialog(boolean success) {
        this.success = success;
    }
}
