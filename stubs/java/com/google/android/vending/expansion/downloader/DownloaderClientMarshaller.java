/*
 * Stand-in for the Play APK expansion downloader library (not served): starts the download service
 * and gives the client a stub that binds it and passes the service's state messages on.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller{
    public static final int NO_DOWNLOAD_REQUIRED=0;
    public static final int LVL_CHECK_REQUIRED=1;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED=10;

    /**
     * Starts the service, which first checks the licence; nothing is recorded of an earlier
     * download here, so a check is always required.
     */
    public static int startDownloadServiceIfRequired(Context context,PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException{
        context.getPackageManager().getPackageInfo(context.getPackageName(),0);
        Intent intent=new Intent(context,serviceClass);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT,notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client,final Class<?> serviceClass){
        return new IStub(){
            private boolean bound;
            private final Messenger messenger=new Messenger(new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg){
                    // This stub takes the new state from arg1 and drops every other message; the
                    // library's stub reads the state from the message's data bundle and also
                    // passes progress and service-connected messages on to the client.
                    if(msg.what==MSG_ONDOWNLOADSTATE_CHANGED){
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });
            private final ServiceConnection connection=new ServiceConnection(){
                @Override
                public void onServiceConnected(ComponentName name,IBinder service){
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name){
                }
            };

            @Override
            public Messenger getMessenger(){
                return messenger;
            }

            @Override
            public void connect(Context c){
                bound=c.bindService(new Intent(c,serviceClass),connection,Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c){
                if(bound){
                    c.unbindService(connection);
                    bound=false;
                }
            }
        };
    }
}
