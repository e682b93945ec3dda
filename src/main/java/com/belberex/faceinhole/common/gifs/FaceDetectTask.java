/*
 * Loads a picked image from a content Uri, finds face landmarks in it off the main thread, and
 * then zooms and pans the activity's touchImage so the detected eyes match the first hole of the
 * current scenario. onPreExecute shows a non-cancelable progress dialog, doInBackground decodes
 * the image into activity.previewBitmap and fills faces, and onPostExecute passes to
 * applyFaceResult. That method places the image, swaps the visible controls and dismisses the
 * dialog, or shows an error dialog. The activity is held strongly, the context weakly, and the
 * context is checked before any UI work.
 */
package com.belberex.faceinhole.common.gifs;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.belberex.faceinhole.common.gifs.core.AppSettings;
import com.belberex.faceinhole.common.gifs.core.AppUtils;
import com.belberex.faceinhole.common.gifs.core.ScenariosManager;

import java.lang.ref.WeakReference;
import java.util.List;

class FaceDetectTask extends AsyncTask<Uri, Void, Boolean> {

    final MainActivity activity;
    /**
     * Set in doInBackground and read in applyFaceResult; left null when the detector is not
     * operational or loading throws.
     */
    private SparseArray<Face> faces = null;
    ProgressDialog progressDialog;
    private final WeakReference<Context> contextRef;

    FaceDetectTask(MainActivity activity, Context context) {
        this.activity = activity;
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Stays up until applyFaceResult dismisses it, which happens only while the context is
        // still reachable.
        progressDialog = new ProgressDialog(contextRef.get());
        progressDialog.setMessage(activity.getResources().getString(AppUtils.getIDString("STR_PROCESS_IMAGE", contextRef.get())));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Uri... params) {
        // Every exception from decoding or detection becomes false, so this never throws;
        // previewBitmap may already be assigned when a later step fails.
        Boolean result = false;
        Uri uri = params[0];

        try {
            activity.previewBitmap = MediaStore.Images.Media
                    .getBitmap(activity.getContentResolver(), uri);

            if (activity.previewBitmap == null) {
                result = false;
            } else {
                FaceDetector detector = new FaceDetector.Builder(contextRef.get())
                        .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                        .setMode(FaceDetector.FAST_MODE)
                        .setTrackingEnabled(false)
                        .build();

                Detector<Face> safeDetector = new SafeFaceDetector(detector);

                faces = null;
                // If the detector is not operational, faces stays null and false is returned while
                // previewBitmap stays loaded.
                if (detector.isOperational()) {
                    Frame frame = new Frame.Builder().setBitmap(activity.previewBitmap).build();
                    faces = safeDetector.detect(frame);
                    safeDetector.release();
                    result = true;
                } else {
                    safeDetector.release();
                    result = false;
                }
            }

        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        applyFaceResult(result);

    }

    /**
     * The first branch needs a live context and a loaded previewBitmap, and checks result only for
     * null. So a false result with a loaded bitmap still shows the image, panned by the negated
     * offsets because faces is null. Example: a 1080 screen and a 2000-wide bitmap give offsetX =
     * 540 - 1000 = -460, a pan of 460.
     */
    protected void applyFaceResult(Boolean result) {
        if (contextRef.get() != null && result != null && activity.previewBitmap != null) {
            activity.touchImage.setImageBitmap(activity.previewBitmap);
            activity.touchImage.setVisibility(View.VISIBLE);
            activity.touchImage.reset();


            int offsetX = AppSettings.screenWidth / 2 - activity.previewBitmap.getWidth() / 2;
            int offsetY = activity.touchImage.getHeight() / 2 - activity.previewBitmap.getHeight() / 2;

            // SparseArray.get takes a key, so this is the face stored under key 0.
            if (faces != null && faces.size() > 0 && faces.get(0) != null) {
                Face thisFace = faces.get(0);

                PointF leftEyeCoord = null;
                PointF rightEyeCoord = null;
                PointF noseCoord = null;
                List<Landmark> landmarks = thisFace.getLandmarks();
                // If a type appears twice the later position wins; other landmark types are
                // ignored.
                for (Landmark mark : landmarks) {
                    switch (mark.getType()) {
                        case Landmark.NOSE_BASE:
                            noseCoord = mark.getPosition();
                            break;
                        case Landmark.LEFT_EYE:
                            leftEyeCoord = mark.getPosition();
                            break;
                        case Landmark.RIGHT_EYE:
                            rightEyeCoord = mark.getPosition();
                            break;
                    }
                }

                // Without both eyes there is no zoom: the image is panned from the face box
                // position plus half of offsetX and minus half of offsetY.
                if (leftEyeCoord != null && rightEyeCoord != null) {
                    PointF realNoseRef;

                    // Without a nose landmark the centre of the face box is used.
                    if (noseCoord != null)
                        realNoseRef = new PointF(noseCoord.x, noseCoord.y);
                    else
                        realNoseRef = new PointF(thisFace.getPosition().x + thisFace.getWidth() / 2, thisFace.getPosition().y + thisFace.getHeight() / 2);

                    Point scenarioLeftEyeRef = ScenariosManager.sharedInstance().getLeftEyePositionRefForHole(activity.scenarioId, 0);
                    Point scenarioRightEyeRef = ScenariosManager.sharedInstance().getRightEyePositionRefForHole(activity.scenarioId, 0);

                    // Zoom and pan the picture so the detected eyes line up with the scenario's hole
                    double scenarioEyeDistance = Math.hypot(scenarioLeftEyeRef.x - scenarioRightEyeRef.x, scenarioLeftEyeRef.y - scenarioRightEyeRef.y);
                    // The whole distance between the eyes, so a tilted head keeps its size.
                    float detectedEyeDistance = (float) Math.hypot(leftEyeCoord.x - rightEyeCoord.x, leftEyeCoord.y - rightEyeCoord.y);

                    float scale = (float) AppSettings.screenWidth / AppSettings.scenarioRef.x;

                    // Scenario eye gap in screen pixels over the detected gap. Example:
                    // screenWidth 1080 and scenarioRef.x 540 give scale 2, a scenario gap of 60
                    // becomes 120, and a detected gap of 240 gives scaleFactor 0.5.
                    float scaleFactor = (float) scenarioEyeDistance * scale / detectedEyeDistance;
                    activity.touchImage.zoomlefttop(scaleFactor);

                    // The pan amounts are already multiplied by scaleFactor. With the numbers
                    // above, nose (1000, 800), left eye y 600 and reference left eye (200, 100)
                    // give x = 500 - 400 - 60 = 40 and y = 0.5 * (800 - 200) - 200 = 100.
                    activity.touchImage.pan(realNoseRef.x * scaleFactor - Math.abs(scenarioLeftEyeRef.x * scale) - (float) scenarioEyeDistance * scale / 2,
                            scaleFactor * (realNoseRef.y - Math.abs(realNoseRef.y - leftEyeCoord.y)) - Math.abs(scenarioLeftEyeRef.y * scale));


                } else
                    activity.touchImage.pan(thisFace.getPosition().x + (offsetX) / 2, thisFace.getPosition().y - (offsetY) / 2);
            } else
                activity.touchImage.pan(-offsetX, -offsetY);


            activity.libraryButton.setVisibility(View.GONE);
            activity.recordGroup.setVisibility(View.GONE);
            activity.changeCamButton.setVisibility(View.GONE);
            activity.okButton.setVisibility(View.VISIBLE);
            activity.flipImage.setVisibility(View.VISIBLE);

            progressDialog.dismiss();
            progressDialog = null;

            Answers.getInstance().logCustom(new CustomEvent("PhotoLibraryImagePicked"));

        } else if (contextRef.get() != null) {

            progressDialog.dismiss();
            progressDialog = null;

            AlertDialog.Builder invalidImageBuilder = new AlertDialog.Builder(activity, AppUtils.getIDStyle("DialogTheme", activity));
            invalidImageBuilder.setTitle(activity.getResources().getString(AppUtils.getIDString("STR_ERROR", activity)));
            invalidImageBuilder.setMessage(activity.getResources().getString(AppUtils.getIDString("STR_IMAGE_FAIL", activity)));
            invalidImageBuilder.setPositiveButton(activity.getResources().getString(AppUtils.getIDString("STR_OK", activity)), null);
            invalidImageBuilder.show();
        }
    }
}
