// Stand-in for the Google Play APK expansion downloader library (a host service that no registry
// serves): the progress of a download (bytes, milliseconds, bytes per millisecond).
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;
}
