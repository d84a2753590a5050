/*
 * Gson fills the fields by their SerializedName keys. issueId stays -1 when the payload has no
 * issue_id key, because Gson leaves an absent field at its initialised value.
 */
package com.alvavex.svenbenny.whitelabelapplication.gcm;

import com.google.gson.annotations.SerializedName;

/**
 * Payload of a push message: a text to show, or the title of a new issue, and the issue it opens
 * (-1 opens the library).
 */
public class GcmMessage {
    @SerializedName("message")
    public String message;
    @SerializedName("issue_title")
    public String issueTitle;
    @SerializedName("issue_id")
    public long issueId = -1;
}
