/*
 * Carries one response code as a public mutable field.
 */
package com.alvavex.svenbenny.billing.events;

/**
 * Posted by BillingManager when its store handler has finished initializing; 0 means OK.
 */
public class BillingManagerInitCompleteEvent {
    public int mResponscode;
}
