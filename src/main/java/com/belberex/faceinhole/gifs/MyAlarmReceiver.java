/*
 * Relays the PendingIntent extra from the alarm broadcast to DownloaderClientMarshaller, which
 * starts MyDownloaderService only when a download is still needed.
 */
package com.belberex.faceinhole.gifs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Starts the download service again when the alarm that the service set fires.
 */
public class MyAlarmReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context,Intent intent){
        PendingIntent notificationClient=intent.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
        try{
            // A name-not-found failure is only printed, so in that case the download is not
            // restarted.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context,notificationClient,MyDownloaderService.class);
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
    }
}
