/*
 * Turns the video at activity.videoPath into a GIF for the current scenario off the main thread
 * and then shows it above textPositionY. VideoManager.processVideo does the work from the output
 * size, settings and activity state. showVideoGifResult loads the files VideoManager names in
 * lastGif, lastFrame1Scenario and lastFrame1 into the activity's views and swaps the visible
 * controls, or on failure resets the screen and shows an error dialog.
 */
package com.belberex.faceinhole.common.gifs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.FrameLayout;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.belberex.faceinhole.common.gifs.core.AppSettings;
import com.belberex.faceinhole.common.gifs.core.AppUtils;
import com.belberex.faceinhole.common.gifs.core.ScenariosManager;
import com.belberex.faceinhole.common.gifs.core.VideoManager;
import com.belberex.faceinhole.common.gifs.model.ImageSettings;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;

class VideoGifTask extends AsyncTask<Integer, Void, Boolean> {

    final MainActivity activity;

    /**
     * Only passed through to processVideo, like size, which holds the constructor's width and
     * height.
     */
    private ImageSettings settings;
    private Point size;
    private WeakReference<Context> contextRef;

    VideoGifTask(MainActivity activity, Context context, int width, int height, ImageSettings settings) {
        this.activity = activity;
        this.settings = settings;

        size = new Point(width, height);
        contextRef = new WeakReference<Context>(context);

    }

    @Override
    protected Boolean doInBackground(Integer... params) {

        // The Integer params are not read. scenarioId, pendingScenarioId and gifText are
        // read from the activity on the background thread.
        return VideoManager.sharedInstance().processVideo(activity, activity.videoPath, activity.scenarioId, activity.getExternalFilesDir(null), size, settings, activity.pendingScenarioId, activity.gifText);

    }

    @Override
    protected void onPostExecute(Boolean result) {
        showVideoGifResult(result);
    }

    /**
     * recordProgressInside and processView are hidden in every path, but travoltaPanel only inside
     * the two branches, so when the context is gone or the activity is finishing it keeps its
     * visibility.
     */
    protected void showVideoGifResult(Boolean result) {
        activity.recordProgressInside.setVisibility(View.GONE);
        activity.processView.setVisibility(View.GONE);
        Point scenSize = ScenariosManager.sharedInstance().getScenarioRawSize(activity.scenarioId);

        // contextRef is checked first, so result is unboxed only while the context is live;
        // success also needs the scenario's raw size for the aspect ratio.
        if (contextRef.get() != null && result && !activity.isFinishing() && scenSize != null) {
            // An IOException from opening the GIF jumps past sizing, control changes and logging;
            // travoltaPanel is still hidden after the catch.
            try {
                GifDrawable thisGif = new GifDrawable(new File(activity.getExternalFilesDir(null), VideoManager.sharedInstance().lastGif));
                activity.gifView.setImageDrawable(thisGif);

                FrameLayout.LayoutParams gifParams = (FrameLayout.LayoutParams) activity.gifView.getLayoutParams();
                FrameLayout.LayoutParams groupParams = (FrameLayout.LayoutParams) activity.gifAdjustPanel.getLayoutParams();

                // Wider than tall: fit the screen width, cap the height at textPositionY, then
                // centre in that band. Example: 600x400 on a 1080 screen gives height 720; with
                // textPositionY 900, Y = 450 - 360 = 90; with 600 the height becomes 600, the
                // width 900 and Y 0.
                if (scenSize.x > scenSize.y) {
                    gifParams.width = AppSettings.screenWidth;
                    gifParams.height = (AppSettings.screenWidth * scenSize.y) / scenSize.x;

                    if (gifParams.height > activity.textPositionY) {
                        gifParams.height = activity.textPositionY;
                        gifParams.width = (activity.textPositionY * scenSize.x) / scenSize.y;
                    }

                    groupParams.height = gifParams.height;
                    groupParams.width = gifParams.width;

                    activity.gifView.setY(activity.textPositionY / 2 - gifParams.height / 2);
                    activity.gifAdjustPanel.setY(activity.textPositionY / 2 - gifParams.height / 2);

                } else {
                    // Otherwise the height is textPositionY and the width follows the ratio, e.g.
                    // 400x600 with 900 gives 600; Y is left as it was.
                    gifParams.height = activity.textPositionY;
                    gifParams.width = (activity.textPositionY * scenSize.x) / scenSize.y;

                    groupParams.height = gifParams.height;
                    groupParams.width = gifParams.width;
                }

                // adjustMask shows the file named by lastFrame1Scenario and adjustFrame the one
                // named by lastFrame1; an unreadable file decodes to null and clears the view.
                Bitmap scenarioBmp = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(null), VideoManager.sharedInstance().lastFrame1Scenario).getAbsolutePath());
                activity.adjustMask.setImageBitmap(scenarioBmp);

                Bitmap previewBmp = BitmapFactory.decodeFile(new File(activity.getExternalFilesDir(null), VideoManager.sharedInstance().lastFrame1).getAbsolutePath());
                activity.adjustFrame.setImageBitmap(previewBmp);

                activity.gifContainer.setVisibility(View.VISIBLE);

                // Chooses between two prompt strings by whether gifEditText is empty.
                if (activity.gifEditText.getText().toString().equals(""))
                    activity.gifTextView.setText(activity.getResources().getText(AppUtils.getIDString("STR_TEXT_TAPHERE", activity)));
                else
                    activity.gifTextView.setText(activity.getResources().getText(AppUtils.getIDString("STR_TEXT_TAPHERECHANGE", activity)));

                activity.recordProgress.setProgress(0);

                activity.libraryButton.setVisibility(View.GONE);
                activity.settingsButton.setVisibility(View.VISIBLE);
                activity.shareButton.setVisibility(View.VISIBLE);
                activity.resetButton.setVisibility(View.VISIBLE);

                ((AnimationDrawable) activity.travoltaImage.getBackground()).setVisible(false, false);

                // gifsSinceAd lives on the activity: after 6 increments from 0 it exceeds 5,
                // showAdIfInstalled runs and the count goes back to 0.
                activity.gifsSinceAd++;
                if (activity.gifsSinceAd > 5) {
                    activity.showAdIfInstalled();
                    activity.gifsSinceAd = 0;
                }

                Answers.getInstance().logCustom(new CustomEvent("VideoCreated"));
            } catch (IOException e) {
                e.printStackTrace();
            }
            activity.travoltaPanel.setVisibility(View.GONE);
        } else if (contextRef.get() != null && !activity.isFinishing()) {
            // Failure path: performClick runs the reset button's handler immediately, before the
            // error dialog and the failure event.
            activity.recordProgress.setProgress(0);
            activity.resetButton.performClick();

            AlertDialog.Builder videoBuilder = new AlertDialog.Builder(activity, AppUtils.getIDStyle("DialogTheme", activity));
            videoBuilder.setTitle(activity.getResources().getString(AppUtils.getIDString("STR_ERROR", activity)));
            videoBuilder.setMessage(activity.getResources().getString(AppUtils.getIDString("STR_SHARE_VIDEOCREATEFAIL", activity)));
            videoBuilder.setPositiveButton(activity.getResources().getString(AppUtils.getIDString("STR_OK", activity)), null);
            videoBuilder.show();

            Answers.getInstance().logCustom(new CustomEvent("VideoCreatedCrash"));
            activity.travoltaPanel.setVisibility(View.GONE);
        }
    }
}
