/*
 * Holds the state of one decompression run as public, freely writable fields: entry count,
 * progress, start and done flags, output and MIB paths, result and source type. Each starts at
 * zero, false or null, and toString prints the counters, flags, paths and result.
 */
package com.alvavex.svenbenny.mibkit.events;

public class DecompressEvent {
    public int mNumOfEntries = 0;
    public int mProgress = 0;
    public boolean isStarted = false;
    public boolean isDone = false;
    public String mDecompressPath = null;
    public String mMIBPath = null;
    public boolean result = false;
    public String mSourceType = null;

    @Override
    public String toString() {
        return "DecompressEvent{" +
                "mNumOfEntries=" + mNumOfEntries +
                ", mProgress=" + mProgress +
                ", isStarted=" + isStarted +
                ", isDone=" + isDone +
                ", mDecompressPath=" + mDecompressPath +
                ", mMIBPath='" + mMIBPath + '\'' +
                ", result=" + result +
                '}';
    }
}
