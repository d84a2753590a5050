// Stand-in for the Google Play APK expansion downloader library (a host service that no registry
// serves). There is no
// Google Play licence server or download service on this host: when the expansion file of this
// version is not on disk, a download (behind a licence check) is required, and the service side
// (DownloaderServiceMarshaller) answers every client with STATE_FAILED_UNLICENSED. The licence
// check stays in force.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    /**
     * Only checks that the main expansion file of this version exists, whatever its size, and
     * ignores the last two arguments; the library's method may start serviceClass, which this
     * never does.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File file = new File(Helpers.getSaveFilePath(context), Helpers.getExpansionAPKFileName(context, true, versionCode));
        return file.exists() ? NO_DOWNLOAD_REQUIRED : LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        final Handler main = new Handler(Looper.getMainLooper());
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                client.onDownloadStateChanged(msg.arg1);
            }
            return true;
        }));
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                // Reports a connection without binding any service, unlike the library's stub,
                // which binds to the download service.
                main.post(() -> client.onServiceConnected(new Messenger(main)));
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }
}
