// Stand-in for the Google Play APK expansion downloader library (a host service that no registry
// serves): the service side. No
// licence is ever granted here, so there is nothing to download: every client that connects is
// told STATE_FAILED_UNLICENSED, and pausing or resuming changes nothing.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static IDownloaderService CreateProxy(Messenger service) {
        return new IDownloaderService() {
            @Override
            public void requestPauseDownload() {
            }

            @Override
            public void requestContinueDownload() {
            }

            @Override
            public void setDownloadFlags(int flags) {
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                try {
                    clientMessenger.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
                            IDownloaderClient.STATE_FAILED_UNLICENSED, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
