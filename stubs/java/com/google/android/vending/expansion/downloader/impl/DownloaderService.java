/*
 * Stand-in for the Play APK expansion downloader library (not served): the download service. It
 * takes pause, continue and the cellular flag from its clients and reports its state to them. The
 * licence server is not there: its check always refuses, so no file is ever fetched. A service
 * that ends before the file is complete sets an alarm for the receiver that the app names, which
 * starts it again.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

/**
 * Unlike the library's service, which checks the licence with Google Play and then downloads, this
 * stub answers every start and continue request with STATE_FETCHING_URL and then, from the
 * main-looper handler, STATE_FAILED_UNLICENSED, so no file is fetched.
 */
public abstract class DownloaderService extends Service implements IDownloaderService{
    public static final String EXTRA_PENDING_INTENT="EPI";
    private static final long RETRY_DELAY=60*1000;

    private int state=IDownloaderClient.STATE_IDLE;
    private int flags;
    private Messenger client;
    private PendingIntent pendingIntent;
    private final Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
            switch(msg.what){
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    setDownloadFlags(msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated(msg.replyTo);
                    break;
            }
        }
    };
    private final Messenger messenger=new Messenger(handler);

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent){
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent,int startFlags,int startId){
        if(intent!=null){
            pendingIntent=intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        checkLicence();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy(){
        // State never reaches STATE_COMPLETED in this stub, so every destroy schedules the alarm
        // receiver for 60000 ms later.
        if(state!=IDownloaderClient.STATE_COMPLETED){
            Intent alarm=new Intent().setClassName(this,getAlarmReceiverClassName());
            alarm.putExtra(EXTRA_PENDING_INTENT,pendingIntent);
            PendingIntent retry=PendingIntent.getBroadcast(this,0,alarm,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager)getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis()+RETRY_DELAY,retry);
        }
        super.onDestroy();
    }

    /** Asks the licence server (which is not there) and reports its refusal. */
    private void checkLicence(){
        setState(IDownloaderClient.STATE_FETCHING_URL);
        handler.post(new Runnable(){
            @Override
            public void run(){
                Log.w("DownloaderService","licence check refused for key "+getPublicKey());
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    private void setState(int newState){
        state=newState;
        if(client!=null){
            try{
                client.send(Message.obtain(null,DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,state,0));
            }catch(RemoteException e){
                e.printStackTrace();
            }
        }
    }

    public boolean isCellularAllowed(){
        return (flags&FLAGS_DOWNLOAD_OVER_CELLULAR)!=0;
    }

    @Override
    public void requestPauseDownload(){
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload(){
        checkLicence();
    }

    @Override
    public void setDownloadFlags(int flags){
        this.flags=flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger){
        client=clientMessenger;
        setState(state);
    }
}
