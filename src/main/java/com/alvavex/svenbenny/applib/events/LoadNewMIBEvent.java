/*
 * Mutable event whose public fields default to no path, no URL, the first vertical and forward
 * reading; only some of the fields have setters.
 */
package com.alvavex.svenbenny.applib.events;

/**
 * Asks the activity to open the MIB issue unpacked at mMIBPath, at a start vertical (by index, or by vertical and block id) and optionally read backwards.
 */
public class LoadNewMIBEvent {
    public String mMIBPath = null;
    public String mUrl = null;
    public int mStartVertical = 0;
    /**
     * No setters exist for these ids, so they are assigned directly.
     */
    public String mStartVerticalId = null;
    public String mStartBlockId = null;
    public boolean mReadMibBackwards = false;

    public String getMMIBPath() {
        return mMIBPath;
    }

    public void setMMIBPath(String mMIBPath) {
        this.mMIBPath = mMIBPath;
    }

    public void setMUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public void setMStartVertical(int mStartVertical) {
        this.mStartVertical = mStartVertical;
    }

    public void setMReadMibBackwards(boolean mReadMibBackwards) {
        this.mReadMibBackwards = mReadMibBackwards;
    }
}
