/*
 * A mutable progress report: the counts and bytes start at zero, the flags and result at false,
 * and both paths at null until a sender sets them.
 */
package com.alvavex.svenbenny.mibkit.events;

/**
 * Progress and result of packing an issue folder into a .mib file.
 */
public class CompressEvent {
    public int mNumOfEntries = 0;
    public int mProgress = 0;
    public long mProcessedBytes = 0;
    public boolean isStarted = false;
    public boolean isDone = false;
    public String mSourceDir = null;
    public String mMIBPath = null;
    public boolean result = false;
}
