/*
 * Tests the photo path. It checks how a picked photo is placed by the faces that
 * FaceDetector.setNextFaces supplies, and how OK turns the photo into a GIF of scenario 1. It also
 * checks how a caption, a change of scenario and the adjust panel remake that GIF. Frames are read
 * back with gifFrames and checked by colour with near; scenario 1 frames are 160 by 120, with the
 * photo at the centre (80, 60) and SCENE at the corner.
 */
package com.belberex.faceinhole.common.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.belberex.faceinhole.common.gifs.core.AppSettings;
import com.belberex.faceinhole.common.gifs.core.VideoManager;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

public class PhotoGifTest extends MainScreen {
    /**
     * Colour of the picked photo; SCENE is the colour that scenario 1 shows outside the hole.
     */
    static final int PHOTO = Color.rgb(230, 40, 200);
    static final int SCENE = Color.rgb(30, 160, 60);

    /**
     * Reads the matrix's translation entries, which for a scale-and-translate matrix are the
     * screen position of the photo's top-left corner.
     */
    private float[] translation() {
        float[] values = new float[9];
        activity.touchImage.matrix.getValues(values);
        return new float[]{values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }

    @Test
    public void aPickedPhotoIsPlacedByTheFaceFound() throws Exception {
        activity.scenarioId = 1;
        Bitmap photo = solid(320, 240, PHOTO);
        // Screen pixels per scenario pixel: the screen width divided by the scenario's reference
        // width.
        float scale = (float) AppSettings.screenWidth / AppSettings.scenarioRef.x;

        // Both eyes: zoomed and panned so that they meet the eyes of hole 0.
        FaceDetector.setNextFaces(new Face(new PointF(70, 50), 120, 120,
            new Landmark(new PointF(100, 80), Landmark.LEFT_EYE), new Landmark(new PointF(160, 80), Landmark.RIGHT_EYE),
            new Landmark(new PointF(130, 110), Landmark.NOSE_BASE)));
        pickPhoto(photo);
        // mapPoints converts the photo-space eye points into screen coordinates, in place.
        float[] eyes = {100, 80, 160, 80};
        activity.touchImage.matrix.mapPoints(eyes);
        // The eyes are 60 apart, like hole 0's reference eyes at (130, 100) and (190, 100), so
        // after placement they land on those points times scale; a 1-pixel tolerance allows for
        // rounding.
        assertEquals(130 * scale, eyes[0], 1);
        assertEquals(100 * scale, eyes[1], 1);
        assertEquals(190 * scale, eyes[2], 1);
        // Once a photo is placed, the OK button replaces the library button.
        assertEquals(View.VISIBLE, activity.okButton.getVisibility());
        assertEquals(View.GONE, activity.libraryButton.getVisibility());

        // A tilted head: the zoom takes the eyes' whole distance, 60 here, not its horizontal part.
        FaceDetector.setNextFaces(new Face(new PointF(70, 50), 120, 120,
            new Landmark(new PointF(100, 80), Landmark.LEFT_EYE), new Landmark(new PointF(136, 128), Landmark.RIGHT_EYE)));
        pickPhoto(photo);
        // The eyes are sqrt(36² + 48²) = 60 apart, matching the hole's 60, so the zoom equals
        // scale; using the horizontal 36 alone would give 60 / 36 × scale.
        assertEquals(scale, activity.touchImage.getZoom(), 0.01);

        // A face without both eyes: its corner is moved by half the centring offsets.
        FaceDetector.setNextFaces(new Face(new PointF(50, 40), 100, 100, new Landmark(new PointF(100, 90), Landmark.NOSE_BASE)));
        pickPhoto(photo);
        // Centring offsets: half the screen width minus half the 320-pixel photo width, and half
        // the view height minus half its 240-pixel height.
        int offsetX = AppSettings.screenWidth / 2 - 160;
        int offsetY = activity.touchImage.getHeight() / 2 - 120;
        // Integer halves are used; for example, with offsetX 40 and offsetY 100 the expected
        // corner is (-70, 10).
        assertEquals(-(50 + offsetX / 2), translation()[0], 0.01);
        assertEquals(-(40 - offsetY / 2), translation()[1], 0.01);

        // No face: the photo is centred.
        pickPhoto(photo);
        // When centred, the translation equals the offsets themselves.
        assertEquals(offsetX, translation()[0], 0.01);
        assertEquals(offsetY, translation()[1], 0.01);

        // Not a picture: the error dialog.
        File text = new File(activity.getCacheDir(), "notes.txt");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not a picture");
        }
        // The text file comes back as the picker result; it decodes to no bitmap, so the app shows
        // STR_IMAGE_FAIL.
        answer(() -> activity.libraryButton.performClick(), Uri.fromFile(text));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.belberex.faceinhole.gifs.R.string.STR_IMAGE_FAIL),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void okMakesTheGifOfTheScenarioWithThePhotoInTheHole() throws Exception {
        activity.scenarioId = 1;
        pickPhoto(solid(400, 400, PHOTO));
        activity.flipImage.performClick();
        float[] values = new float[9];
        activity.touchImage.matrix.getValues(values);
        // Flipping mirrors the photo horizontally; at zoom 1 the x scale reads exactly -1.
        assertEquals(-1, values[Matrix.MSCALE_X], 0.001);
        activity.okButton.performClick();
        idle();

        List<BufferedImage> frames = gifFrames(lastGif());
        // Scenario 1 gives 3 frames of 160 by 120; the photo shows at the hole's centre and the
        // scene at the corner (5, 5).
        assertEquals(3, frames.size());
        assertEquals(160, frames.get(0).getWidth());
        assertEquals(120, frames.get(0).getHeight());
        assertTrue(near(PHOTO, frames.get(0).getRGB(80, 60)));
        assertTrue(near(SCENE, frames.get(0).getRGB(5, 5)));
        assertEquals(View.VISIBLE, activity.gifContainer.getVisibility());
        assertEquals(View.VISIBLE, activity.shareButton.getVisibility());
        assertEquals(View.GONE, activity.travoltaPanel.getVisibility());
        // The GIF view is as tall as textPositionY and keeps the frame's 4:3 ratio; for example,
        // 300 tall gives 300 × 160 / 120 = 400 wide, in integer arithmetic.
        assertEquals(activity.textPositionY, activity.gifView.getLayoutParams().height);
        assertEquals(activity.textPositionY * 160 / 120, activity.gifView.getLayoutParams().width);
        assertNotNull(activity.gifView.getDrawable());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void aGifThatCannotBeMadeShowsTheErrorAndResets() throws Exception {
        // The photo area is too low for the scenario's eyes.
        activity.scenarioId = 1;
        // The failure happens in the background work; afterwards the GIF file must have no open
        // handle and be deleted, and the screen must be back at picking with the still bitmap
        // cleared.
        makeStillGif(solid(400, 400, PHOTO));
        assertEquals(0, openFiles(VideoManager.sharedInstance().lastGif));
        assertFalse(lastGif().exists());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.belberex.faceinhole.gifs.R.string.STR_SHARE_VIDEOCREATEFAIL),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, activity.libraryButton.getVisibility());
        assertNull(activity.stillBitmap);
    }

    /** Light pixels in the band under the hole, where the caption goes. */
    private int lightPixelsUnderTheHole(BufferedImage frame) {
        // Counts pixels in rows 95 to 119 whose darkest channel is above 180; PHOTO and SCENE each
        // have a channel at 60 or below, so neither is ever counted.
        int light = 0;
        for (int y = 95; y < 120; y++)
            for (int x = 0; x < frame.getWidth(); x++) {
                int c = frame.getRGB(x, y);
                if (Math.min(Color.red(c), Math.min(Color.green(c), Color.blue(c))) > 180) light++;
            }
        return light;
    }

    @Test
    public void aCaptionMakesTheGifAgainWithIt() throws Exception {
        activity.scenarioId = 1;
        makeStillGif(solid(400, 400, PHOTO));
        assertEquals(0, lightPixelsUnderTheHole(gifFrames(lastGif()).get(0)));

        // Tapping the caption label shows the editor; IME_ACTION_DONE commits the text and remakes
        // the GIF in the background.
        activity.gifTextView.performClick();
        assertEquals(View.VISIBLE, activity.gifEditText.getVisibility());
        activity.gifEditText.setText("Hello there");
        activity.gifEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals("Hello there", activity.gifText);
        // More than 20 light pixels in the band show that the caption was drawn into the first
        // frame.
        assertTrue(lightPixelsUnderTheHole(gifFrames(lastGif()).get(0)) > 20);
        // The masked frames were cached by the first GIF and read back by the second: none stays open.
        assertEquals(0, openFiles("masked_"));
        assertEquals(activity.getString(com.belberex.faceinhole.gifs.R.string.STR_TEXT_TAPHERECHANGE), activity.gifTextView.getText().toString());
    }

    @Test
    public void tappingAnotherScenarioMakesTheGifAgainInIt() throws Exception {
        activity.scenarioId = 1;
        makeStillGif(solid(400, 400, PHOTO));

        RecyclerView list = activity.recyclerView;
        // The first row of the list is scenario 2; tapping it remakes the GIF with the current
        // photo.
        list.getChildAt(0).performClick(); // Space Walk
        idle();
        assertEquals(2, activity.scenarioId);
        // The new id becomes current, while pendingScenarioId holds the previous id, 1.
        assertEquals(1, activity.pendingScenarioId);
        List<BufferedImage> frames = gifFrames(lastGif());
        // Scenario 2 gives 2 frames of 120 by 160, the portrait size that ScenariosManagerTest
        // reads for it.
        assertEquals(2, frames.size());
        assertEquals(120, frames.get(0).getWidth());
        assertEquals(160, frames.get(0).getHeight());
    }

    @Test
    public void theAdjustPanelPreviewsAndAppliesItsSettings() throws Exception {
        activity.scenarioId = 1;
        makeStillGif(solid(400, 400, PHOTO));

        activity.settingsButton.performClick();
        assertEquals(View.VISIBLE, activity.adjustSliders.getVisibility());
        assertEquals(View.VISIBLE, activity.gifAdjustPanel.getVisibility());
        assertNotNull(activity.adjustFrame.getDrawable());
        // Moving the first slider to 100 puts a colour filter on the preview frame at once, before
        // anything is applied.
        activity.adjustBars[0].setProgress(100);
        assertNotNull(activity.adjustFrame.getCurrentColorFilter());

        // The second press closes the panel and remakes the GIF, so the hole's centre now reads
        // rgb(255, 90, 250), brighter in every channel than PHOTO.
        activity.settingsButton.performClick();
        idle();
        assertEquals(View.GONE, activity.adjustSliders.getVisibility());
        assertTrue(near(Color.rgb(255, 90, 250), gifFrames(lastGif()).get(0).getRGB(80, 60)));
    }
}
