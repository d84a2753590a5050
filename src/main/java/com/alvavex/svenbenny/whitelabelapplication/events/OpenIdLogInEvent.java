/*
 * Carries one flag, logIn, which the constructor sets; receivers read the field.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted once an OpenID log-in completed.
 */
public class OpenIdLogInEvent {
    public boolean logIn;

    public OpenIdLogInEvent(boolean logIn) {
        this.logIn = logIn;
    }
}
