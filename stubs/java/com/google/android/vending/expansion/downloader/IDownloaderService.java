/* Stand-in for the Play APK expansion downloader library (not served): what a client asks of the service. */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService{
    int FLAGS_DOWNLOAD_OVER_CELLULAR=1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Hands the service the messenger that it reports the state through. */
    void onClientUpdated(Messenger clientMessenger);
}
