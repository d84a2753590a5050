// Stand-in for the Google Play APK expansion downloader library (a host service that no registry
// serves): file names, paths
// and display strings for expansion files and their download.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.alvavex.svenbenny.whitelabelapplication.R;

import java.io.File;
import java.util.Locale;

public class Helpers {
    /** Expansion files live in the app's OBB folder, <external storage>/Android/obb/<package>. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    /** For example "main.42.com.example.app.obb". */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** True when the file exists with the given size; a file of another size is deleted if asked. */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / 1048576f, overallTotal / 1048576f);
    }

    /** Minutes and seconds, for example "3:07". */
    public static String getTimeRemaining(long timeRemainingMillis) {
        return String.format(Locale.US, "%d:%02d", timeRemainingMillis / 60000, timeRemainingMillis / 1000 % 60);
    }

    /** Kilobytes per second from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case 1: case 2: case 3: return R.string.downloader_state_connecting;
            case 4: return R.string.downloader_state_downloading;
            case 5: return R.string.downloader_state_completed;
            case 6: case 12: case 13: return R.string.downloader_state_paused_network;
            case 7: return R.string.downloader_state_paused_by_request;
            case 8: case 9: case 10: case 11: return R.string.downloader_state_paused_wifi;
            case 14: return R.string.downloader_state_paused_storage;
            case 15: return R.string.downloader_state_failed_unlicensed;
            case 16: case 17: case 18: case 19: return R.string.downloader_state_failed;
            default: return R.string.downloader_state_unknown;
        }
    }
}
