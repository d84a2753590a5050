/*
 * Holds the two paths in public, non-final fields that the constructor fills, so either one can
 * still be reassigned after the event is built.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Asks the activity to decompress the downloaded .mib file at mMIBPath (into mDecompressPath, or next to it when null) and open it.
 */
public class DecompressIssueEvent {
    public String mMIBPath;
    public String mDecompressPath;

    public DecompressIssueEvent(String mibPath, String decompressPath) {
        mMIBPath = mibPath;
        mDecompressPath = decompressPath;
    }
}
