/*
 * Copies the most recent GIF, named by VideoManager's lastGif, from the app's external files
 * directory into a FiHGifs folder at the root of external storage, then asks the media scanner to
 * index the copy. The copy runs in doInBackground and returns whether it finished without an
 * exception. onPostExecute then shows a done or an error dialog while the context is still
 * reachable.
 */
package com.belberex.faceinhole.common.gifs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AlertDialog;

import com.belberex.faceinhole.common.gifs.core.AppUtils;
import com.belberex.faceinhole.common.gifs.core.VideoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

class SaveGifTask extends AsyncTask<Integer, Void, Boolean> {

    final MainActivity activity;
    private final WeakReference<Context> contextRef;

    SaveGifTask(MainActivity activity, Context context) {
        this.activity = activity;
        contextRef = new WeakReference<Context>(context);

    }

    /**
     * The Integer params are not read. Any exception, including a missing source file or a folder
     * that could not be created, makes the result false.
     */
    @Override
    protected Boolean doInBackground(Integer... params) {

        boolean success = true;
        FileInputStream inStream = null;
        FileOutputStream outStream = null;

        try {
            File orig = new File(activity.getExternalFilesDir(null), VideoManager.sharedInstance().lastGif);
            File dest = new File(Environment.getExternalStorageDirectory(), "FiHGifs");
            //noinspection ResultOfMethodCallIgnored
            if (!dest.exists()) dest.mkdir();
            // An existing file with the same name is overwritten by the output stream.
            dest = new File(dest, VideoManager.sharedInstance().lastGif);

            //noinspection resource
            inStream = new FileInputStream(orig);
            //noinspection resource
            outStream = new FileOutputStream(dest);
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            outStream.close();

            // scanFile returns before the scan completes and the listener does nothing, so success
            // only means the bytes were copied.
            MediaScannerConnection.scanFile(activity, new String[]{dest.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {

                        }
                    });


        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            // A failure part way closes here what was opened; after success this does nothing.
            try {
                if (inStream != null) inStream.close();
            } catch (IOException ignored) {
            }
            try {
                if (outStream != null) outStream.close();
            } catch (IOException ignored) {
            }
        }
        return success;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        showSaveResult(result);
    }

    /**
     * Returns without any dialog once the context has been collected. result is unboxed here,
     * which relies on doInBackground never returning null.
     */
    protected void showSaveResult(Boolean result) {
        Context context = contextRef.get();
        if (context == null)
            return;

        if (!result) {
            AlertDialog.Builder failedBuilder = new AlertDialog.Builder(activity, AppUtils.getIDStyle("DialogTheme", activity));
            failedBuilder.setTitle(activity.getResources().getString(AppUtils.getIDString("STR_ERROR", activity)));
            failedBuilder.setMessage(activity.getResources().getString(AppUtils.getIDString("STR_SHARE_SAVEDTOCAMERAROLLFAIL", activity)));
            failedBuilder.setPositiveButton(activity.getResources().getString(AppUtils.getIDString("STR_OK", activity)), null);
            failedBuilder.show();
        } else {
            AlertDialog.Builder doneBuilder = new AlertDialog.Builder(activity, AppUtils.getIDStyle("DialogTheme", activity));
            doneBuilder.setTitle(activity.getResources().getString(AppUtils.getIDString("STR_DONE", activity)));
            doneBuilder.setMessage(activity.getResources().getString(AppUtils.getIDString("STR_SHARE_SAVEDTOCAMERAROLL", activity)));
            doneBuilder.setPositiveButton(activity.getResources().getString(AppUtils.getIDString("STR_OK", activity)), null);
            doneBuilder.show();
        }

    }
}
