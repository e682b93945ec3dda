/*
 * Gate activity shown before the main screen: if the main expansion file already exists with the
 * expected size it opens MainActivity at once, otherwise it starts the downloader service and
 * shows its progress. The service reports back through the IDownloaderClient callbacks once the
 * stub built in initViews is connected in onResume and registered in onServiceConnected. When the
 * service reports completion, a background task re-reads each entry of the downloaded zip, checks
 * CRC32 values and feeds its own progress into the same views. A true result from that task opens
 * MainActivity; a false one leaves a button that closes the activity.
 */
package com.belberex.faceinhole.gifs;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.belberex.faceinhole.common.gifs.MainActivity;
import com.belberex.faceinhole.common.gifs.core.AppSettings;
import com.belberex.faceinhole.common.gifs.core.AppUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import io.fabric.sdk.android.Fabric;

public class Startup extends AppCompatActivity implements IDownloaderClient{

    private ProgressBar progressBar;
    TextView statusText;
    private TextView progressText;
    private TextView percentText;
    private TextView speedText;
    private TextView timeRemainingText;
    private Button settingsButton;
    View progressContainer;
    View cellularWarning;
    Button toggleButton;
    /**
     * Mirrors the paused state last shown on the toggle button; the toggle click reads it to
     * choose between continue and pause requests.
     */
    boolean paused;
    /**
     * Client-side stub, recreated by each initViews call; onResume and onStop connect and
     * disconnect it, and its messenger is handed to the service on connection.
     */
    private IStub stub;
    /**
     * Set in onServiceConnected; the button handlers call it, so it holds a proxy only after the
     * service has connected.
     */
    IDownloaderService downloaderService;
    private int state;
    /**
     * Set by onDestroy or the verify-cancel button, and polled by the verification task after each
     * chunk it reads.
     */
    boolean cancelled;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Fabric.with(this,new Crashlytics(),new Answers());
        initViews();
        // The file counts as present when it exists with the expected size; see hasExpansionFile.
        if(!hasExpansionFile()){
            // Intent the downloader's notification uses to reopen this activity; CLEAR_TOP brings
            // an existing instance forward, and FLAG_UPDATE_CURRENT lets a later call replace the
            // extras of an existing pending intent.
            Intent notifierIntent=new Intent(this,getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent=PendingIntent.getActivity(
                this,0,notifierIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            try{
                // Returns NO_DOWNLOAD_REQUIRED when the library decides nothing needs fetching.
                int startResult=DownloaderClientMarshaller.startDownloadServiceIfRequired(
                    this,pendingIntent,MyDownloaderService.class);
                if(startResult!=DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED){
                    // A download is needed, so the views are rebuilt, which also creates a fresh
                    // stub for onResume to connect.
                    initViews();
                }
            }catch(PackageManager.NameNotFoundException e){
                // Thrown when the package's own info cannot be read; the activity closes.
                finish();
            }
        }else{
            // File already in place: skip the downloader screen and finish this activity so Back
            // does not return here.
            Intent intent=new Intent(Intent.ACTION_VIEW,Uri.EMPTY,this,MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Resolves the main expansion file name for AppSettings.EXPANSION_VERSION_MAIN and checks its
     * size, passing false so a mismatched file is not deleted.
     */
    private boolean hasExpansionFile(){
        String expansionFileName=Helpers.getExpansionAPKFileName(this,true,AppSettings.EXPANSION_VERSION_MAIN);
        return Helpers.doesFileExist(this,expansionFileName,AppSettings.EXPANSION_FILE_SIZE,false);
    }


    @Override
    protected void onResume(){
        // Connecting lets the service deliver state and progress callbacks while the activity is
        // visible; onStop undoes it.
        if(stub!=null){
            stub.connect(this);
        }
        super.onResume();
    }

    @Override
    protected void onStop(){
        if(stub!=null){
            stub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        cancelled=true;
        super.onDestroy();
    }

    /**
     * Updates the status text from the library's string for the state, only when the state
     * actually changes.
     */
    private void setState(int newState){
        if(state!=newState){
            state=newState;
            statusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * A paused download labels the toggle Resume, a running one Pause.
     */
    private void setPaused(boolean paused){
        this.paused=paused;
        int stringResourceID=paused?R.string.text_button_resume:R.string.text_button_pause;
        toggleButton.setText(stringResourceID);
    }

    @Override
    public void onServiceConnected(Messenger m){
        // The proxy carries outbound requests; passing the stub's messenger tells the service
        // where to send state and progress callbacks.
        downloaderService=DownloaderServiceMarshaller.CreateProxy(m);
        downloaderService.onClientUpdated(stub.getMessenger());
    }

    /**
     * Called from onCreate and again when a download is required, so each call replaces the stub
     * and all cached view references.
     */
    private void initViews(){
        stub=DownloaderClientMarshaller.CreateStub(this,MyDownloaderService.class);
        setContentView(R.layout.activity_startup);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        statusText=(TextView)findViewById(R.id.statusText);
        progressText=(TextView)findViewById(R.id.progressAsFraction);
        percentText=(TextView)findViewById(R.id.progressAsPercentage);
        speedText=(TextView)findViewById(R.id.progressAverageSpeed);
        timeRemainingText=(TextView)findViewById(R.id.progressTimeRemaining);
        progressContainer=findViewById(R.id.progressContainer);
        cellularWarning=findViewById(R.id.cellularWarning);
        toggleButton=(Button)findViewById(R.id.toggleButton);
        settingsButton=(Button)findViewById(R.id.settingsButton);

        //Animation:
        View iv=findViewById(AppUtils.getID("travolta",Startup.this));
        AnimationDrawable frameAnimation=(AnimationDrawable)iv.getBackground();
        // restart=true rewinds the animation to its first frame before start runs it.
        frameAnimation.setVisible(true,true);
        frameAnimation.start();

        toggleButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0){
                // Sends the opposite of the current state to the service, then flips the local
                // flag and label; needs downloaderService from onServiceConnected.
                if(paused){
                    downloaderService.requestContinueDownload();
                }else{
                    downloaderService.requestPauseDownload();
                }
                setPaused(!paused);
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button wifiSettingsButton=(Button)findViewById(R.id.wifiSettingsButton);
        wifiSettingsButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v){
                // Permits downloading over mobile data, resumes the download and hides the warning
                // that asked for that permission.
                downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                downloaderService.requestContinueDownload();
                cellularWarning.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Recomputes the CRC32 of each entry in the downloaded zip and compares it with the value
     * stored in the zip, reporting progress through the normal views. Returns true when every
     * checked entry matches or the user cancels, false on a missing file, mismatch or read error.
     */
    private class NonMarketVerificationTask extends AsyncTask<Object,DownloadProgressInfo,Boolean>{
        Startup activity;

        NonMarketVerificationTask(Startup act){
            activity=act;
        }

        @Override
        protected Boolean doInBackground(Object... o){
            String fileName=Helpers.getExpansionAPKFileName(activity,true,AppSettings.EXPANSION_VERSION_MAIN);
            boolean fileExists=
                Helpers.doesFileExist(activity,fileName,AppSettings.EXPANSION_FILE_SIZE,false);
            // A missing or wrong-sized file fails verification without being opened.
            if(!fileExists){return false;}
            String filePath=Helpers.generateSaveFileName(activity,fileName);
            byte[] buf=new byte[256*1024];
            try{
                ZipResourceFile expansionFile=new ZipResourceFile(filePath);
                ZipEntryRO[] entries=expansionFile.getAllEntries();
                // Total uncompressed size of all entries, used as the 100% mark for progress.
                long cumulativeUncompressed=0;
                for(ZipEntryRO zer : entries){
                    cumulativeUncompressed+=zer.mUncompressedLength;
                }
                long timeCheck=0;
                float averageVerifySpeed=0;
                long totalBytesRemaining=cumulativeUncompressed;
                long timeRemaining;
                for(ZipEntryRO entry : entries){
                    // Entries whose stored CRC is -1 are neither read nor checked.
                    if(-1!=entry.mCRC32){
                        long length=entry.mUncompressedLength;
                        CRC32 crc=new CRC32();
                        DataInputStream dis=null;
                        try{
                            dis=new DataInputStream(expansionFile.getInputStream(entry.mFileName));
                            // Reset after each chunk too, so timePassed measures only the latest
                            // chunk's read and CRC time.
                            timeCheck=SystemClock.uptimeMillis();
                            while(length>0){
                                // Smaller of the remaining length and the 256 KiB buffer; a 600
                                // KiB entry is read as 256, 256 and 88 KiB.
                                int seek=(int)(length>buf.length?buf.length:length);
                                // readFully throws EOFException, an IOException, if the entry ends
                                // early, so the task returns false.
                                dis.readFully(buf,0,seek);
                                crc.update(buf,0,seek);
                                length-=seek;
                                long currentTime=SystemClock.uptimeMillis();
                                long timePassed=currentTime-timeCheck;
                                // A chunk finished within the same millisecond gives no sample,
                                // which avoids dividing by zero and leaves totalBytesRemaining
                                // unchanged for that chunk.
                                if(timePassed>0){
                                    float currentSpeedSample=(float)seek/(float)timePassed;
                                    if(0!=averageVerifySpeed){
                                        // Moving average weighting each new bytes-per-millisecond
                                        // sample by 0.005: an average of 1000 with a sample of
                                        // 2000 becomes 995 + 10 = 1005. The first sample seeds it
                                        // directly.
                                        averageVerifySpeed=0.995f*averageVerifySpeed+0.005f*currentSpeedSample;
                                    }else{
                                        averageVerifySpeed=currentSpeedSample;
                                    }
                                    totalBytesRemaining-=seek;
                                    // Bytes over bytes per millisecond gives milliseconds:
                                    // 50,000,000 bytes at 1000 bytes/ms is 50,000 ms.
                                    timeRemaining=(long)(totalBytesRemaining/averageVerifySpeed);
                                    DownloadProgressInfo dpi=new DownloadProgressInfo(
                                        cumulativeUncompressed,cumulativeUncompressed-totalBytesRemaining,timeRemaining,
                                        averageVerifySpeed);
                                    publishProgress(dpi);
                                }
                                timeCheck=currentTime;
                                // Cancellation ends the task with true, so onPostExecute takes the
                                // branch that opens MainActivity.
                                if(activity.cancelled){return true;}
                            }
                            // Compared only after the whole entry is read; one mismatch fails
                            // verification.
                            if(crc.getValue()!=entry.mCRC32){
                                Log.e("LVLDL","CRC does not match for entry: "+entry.mFileName);
                                Log.e("LVLDL","In file: "+entry.getZipFileName());
                                return false;
                            }
                        }finally{
                            // dis stays null if opening the entry stream threw, so close is
                            // skipped then.
                            if(null!=dis){
                                dis.close();
                            }
                        }
                    }
                }
            }catch(IOException e){
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute(){
            // Runs on the UI thread before the background work; the toggle becomes a cancel button
            // that sets the flag polled in doInBackground.
            progressContainer.setVisibility(View.VISIBLE);
            cellularWarning.setVisibility(View.GONE);
            statusText.setText(R.string.text_verifying_download);
            toggleButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activity.cancelled=true;
                }
            });
            toggleButton.setText(R.string.text_button_cancel_verify);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(DownloadProgressInfo... values){
            // Reuses the download progress display; only the first snapshot of each batch is
            // shown.
            onDownloadProgress(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result){
            if(result){
                Intent intent=new Intent(Intent.ACTION_VIEW,Uri.EMPTY,activity,MainActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }else{
                // On failure the toggle becomes a Cancel button that closes the activity.
                activity.progressContainer.setVisibility(View.VISIBLE);
                activity.cellularWarning.setVisibility(View.GONE);
                statusText.setText(R.string.text_verification_failed);
                toggleButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        activity.finish();
                    }
                });
                toggleButton.setText(android.R.string.cancel);
            }
            super.onPostExecute(result);
        }
    }

    private void startVerification(){
        NonMarketVerificationTask nmvt=new NonMarketVerificationTask(this);
        // The argument is a placeholder; doInBackground ignores its parameters.
        nmvt.execute(new Object());
    }

    @Override
    public void onDownloadStateChanged(int newState){
        boolean showProgressBar=true;
        boolean indeterminate=true;
        boolean paused=true;
        boolean showCellularWarning=false;
        setState(newState);
        switch(newState){
            case IDownloaderClient.STATE_IDLE:
                paused=false;
                break;
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                paused=false;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused=false;
                indeterminate=false;
                break;
            case IDownloaderClient.STATE_COMPLETED:
                // Starts CRC verification and returns, leaving visibility untouched; the task's
                // onPreExecute sets up the views itself.
                startVerification();
                return;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused=true;
                indeterminate=false;
                break;
            // Waiting for permission to use mobile data: hide the progress area and show the
            // warning whose button grants it.
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                paused=true;
                showCellularWarning=true;
                showProgressBar=false;
                indeterminate=false;
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused=true;
                indeterminate=false;
                break;
            // Failures hide both the progress area and the cellular warning.
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                paused=true;
                showCellularWarning=false;
                indeterminate=false;
                showProgressBar=false;
                break;
        }
        // Visibility is set only when it differs from the current value.
        if(showProgressBar){
            if(progressContainer.getVisibility()!=View.VISIBLE){
                progressContainer.setVisibility(View.VISIBLE);
            }
        }else if(progressContainer.getVisibility()!=View.GONE){
            progressContainer.setVisibility(View.GONE);
        }
        if(showCellularWarning){
            if(cellularWarning.getVisibility()!=View.VISIBLE){
                cellularWarning.setVisibility(View.VISIBLE);
            }
        }else if(cellularWarning.getVisibility()!=View.GONE){
            cellularWarning.setVisibility(View.GONE);
        }
        progressBar.setIndeterminate(indeterminate);
        setPaused(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress){
        speedText.setText(getString(R.string.kilobytes_per_second,Helpers.getSpeedString(progress.mCurrentSpeed)));
        timeRemainingText.setText(getString(R.string.time_remaining,Helpers.getTimeRemaining(progress.mTimeRemaining)));
        // Byte counts are shifted right by 8, dividing by 256, so they fit ProgressBar's int
        // range: 104,857,600 bytes becomes a max of 409,600.
        progressBar.setMax((int)(progress.mOverallTotal>>8));
        progressBar.setProgress((int)(progress.mOverallProgress>>8));
        // Multiplying before dividing gives a whole-number percentage rounded down: 52,428,800 of
        // 104,857,600 bytes shows 50%.
        percentText.setText(Long.toString(progress.mOverallProgress*100/progress.mOverallTotal)+"%");
        progressText.setText(
            Helpers.getDownloadProgressString(progress.mOverallProgress,progress.mOverallTotal));
    }
}
