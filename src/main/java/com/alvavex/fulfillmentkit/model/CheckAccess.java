/*
 * Holds a single flag; an absent key reads as false.
 */
package com.alvavex.fulfillmentkit.model;

/** The server's answer whether the user's access has been revoked. */
public class CheckAccess {
    public boolean access_revoked;
}
