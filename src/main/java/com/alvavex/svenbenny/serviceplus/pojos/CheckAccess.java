package com.alvavex.svenbenny.serviceplus.pojos;

/** The server's answer whether the user's access has been revoked. */
public class CheckAccess extends com.alvavex.fulfillmentkit.model.CheckAccess {
}
