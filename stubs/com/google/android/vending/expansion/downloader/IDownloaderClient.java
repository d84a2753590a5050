// Stand-in for the Google Play APK expansion downloader library (a host service that no registry
// serves): what the download service reports to the activity that shows its progress.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {
    /** The licence check refused the app, so there is nothing it may download. */
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
