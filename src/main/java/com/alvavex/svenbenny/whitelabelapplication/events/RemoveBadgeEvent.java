/*
 * Has no constructor, so product starts null until the sender sets it.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Posted when the "new" badge of product was dismissed.
 */
public class RemoveBadgeEvent {
    public com.alvavex.svenbenny.whitelabelapplication.ProductInfo product = null;
}
