/*
 * Stand-in for the Play APK expansion downloader library (not served): expansion file names and
 * places, and the texts that the download screen shows.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

public class Helpers{

    public static String getExpansionAPKFileName(Context c,boolean mainFile,int versionCode){
        return (mainFile?"main.":"patch.")+versionCode+"."+c.getPackageName()+".obb";
    }

    /** The full path of an expansion file: Android/obb/<package> on the shared storage. */
    public static String generateSaveFileName(Context c,String fileName){
        File obb=new File(Environment.getExternalStorageDirectory(),"Android/obb/"+c.getPackageName());
        return new File(obb,fileName).getPath();
    }

    public static boolean doesFileExist(Context c,String fileName,long fileSize,boolean deleteFileOnMismatch){
        File file=new File(generateSaveFileName(c,fileName));
        if(file.exists()){
            if(file.length()==fileSize){
                return true;
            }
            if(deleteFileOnMismatch){
                file.delete();
            }
        }
        return false;
    }

    /** For example 1572864 of 3145728 bytes gives "1.50MB / 3.00MB". */
    public static String getDownloadProgressString(long overallProgress,long overallTotal){
        return String.format(Locale.US,"%.2fMB / %.2fMB",overallProgress/1048576f,overallTotal/1048576f);
    }

    /** Bytes per millisecond as kilobytes per second, e.g. 2.048 gives "2.00". */
    public static String getSpeedString(float bytesPerMillisecond){
        return String.format(Locale.US,"%.2f",bytesPerMillisecond*1000/1024);
    }

    /** For example 75000 ms gives "1:15" and 3723000 ms gives "1:02:03". */
    public static String getTimeRemaining(long timeRemainingMillis){
        long s=timeRemainingMillis/1000;
        if(s>=3600){
            return String.format(Locale.US,"%d:%02d:%02d",s/3600,s/60%60,s%60);
        }
        return String.format(Locale.US,"%d:%02d",s/60,s%60);
    }

    /**
     * The switch knows only the states this stub's IDownloaderClient defines; any other code,
     * including the library's further states, gives R.string.state_unknown.
     */
    public static int getDownloaderStringResourceIDFromState(int state){
        switch(state){
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_need_cellular;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }
}
