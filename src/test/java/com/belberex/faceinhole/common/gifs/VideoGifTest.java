/*
 * Tests the recording path. The record button sends a video-capture request, and the clip that
 * comes back has frames and a duration registered in ShadowMediaMetadataRetriever. The GIF made
 * from those frames is read back to see which frames got the face and how it was mirrored. Every
 * frame is LEFT on its left half and RIGHT on its right, so a mirror shows up as swapped colours.
 */
package com.belberex.faceinhole.common.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.belberex.faceinhole.common.gifs.core.VideoManager;
import com.belberex.faceinhole.gifs.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.util.List;

public class VideoGifTest extends MainScreen {
    static final int LEFT = Color.rgb(240, 200, 20);
    static final int RIGHT = Color.rgb(20, 40, 230);

    /** A clip of the given length whose frames show LEFT on their left half, RIGHT on the other. */
    private void clip(String path, long ms, int frames) {
        // The duration is registered in milliseconds, as the text the retriever returns for that
        // key.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(ms));
        Bitmap frame = solid(320, 480, LEFT);
        Paint paint = new Paint();
        paint.setColor(RIGHT);
        new Canvas(frame).drawRect(160, 0, 320, 480, paint);
        // Frames are spread evenly inside the clip and keyed in microseconds: 4000 ms with 3
        // frames gives 1000, 2000 and 3000 ms, stored at 1,000,000, 2,000,000 and 3,000,000, and
        // none at either end.
        for (int i = 1; i <= frames; i++) ShadowMediaMetadataRetriever.addFrame(path, 1000 * (ms * i / (frames + 1)), frame);
    }

    private void record(String path) {
        // The result Uri wraps the same path that the clip was registered under.
        answer(() -> activity.findViewById(R.id.recordButton).performClick(), Uri.parse("file://" + path));
    }

    @Test
    public void aRecordedClipBecomesTheGifWithItsFaceMirroredInTheHole() {
        // The first capture request asks for camera facing 1; after changeCamButton the next asks
        // for 0.
        assertEquals(1, shadowOfRecordRequest());
        activity.changeCamButton.performClick();
        assertEquals(0, shadowOfRecordRequest());

        activity.scenarioId = 1;
        clip("/clips/face.mp4", 4000, 3);
        record("/clips/face.mp4");

        assertEquals("/clips/face.mp4", activity.videoPath);
        assertEquals(View.VISIBLE, activity.gifContainer.getVisibility());
        List<BufferedImage> frames = gifFrames(lastGif());
        assertEquals(3, frames.size());
        // Around the hole's centre at x 80, RIGHT shows on the left at x 70 and LEFT on the right
        // at x 90, so the face is mirrored.
        assertTrue(near(RIGHT, frames.get(0).getRGB(70, 60)));
        assertTrue(near(LEFT, frames.get(0).getRGB(90, 60)));
        // The corner shows scenario 1's scene colour, the same as SCENE in PhotoGifTest.
        assertTrue(near(Color.rgb(30, 160, 60), frames.get(0).getRGB(5, 5)));

        // Again, from the masked frames that the first clip cached: none stays open.
        record("/clips/face.mp4");
        // The second recording still gives 3 frames, made from the cached masked frames.
        assertEquals(3, gifFrames(lastGif()).size());
        assertEquals(0, openFiles("masked_"));
    }

    private int shadowOfRecordRequest() {
        // Each call consumes the started request without answering it, so it can be repeated; the
        // extra reads -1 when it is absent.
        activity.findViewById(R.id.recordButton).performClick();
        android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, request.getAction());
        return request.getIntExtra("android.intent.extras.CAMERA_FACING", -1);
    }

    @Test
    public void aFrameWithoutTheHoleGetsNoFace() {
        // Scenario 2 gives 2 frames; its hole lookups are the ones ScenariosManagerTest checks.
        activity.scenarioId = 2;
        clip("/clips/walk.mp4", 3000, 2);
        record("/clips/walk.mp4");

        List<BufferedImage> frames = gifFrames(lastGif());
        assertEquals(2, frames.size());
        assertTrue(!near(Color.rgb(20, 20, 90), frames.get(0).getRGB(60, 70)));
        assertTrue(near(Color.rgb(90, 20, 90), frames.get(1).getRGB(60, 70)));
    }

    @Test
    public void aClipThatCannotBeReadShowsTheError() {
        // No metadata or frames are registered for this path, so the clip cannot be read, the
        // error shows and the record controls stay visible.
        record("/clips/broken.mp4");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.STR_SHARE_VIDEOCREATEFAIL),
            ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, activity.recordGroup.getVisibility());

        // A clip with a length but no frame to read fails once the GIF is begun: it is closed and removed.
        ShadowMediaMetadataRetriever.addMetadata("/clips/blank.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        record("/clips/blank.mp4");
        // lastGif names the file that was begun, so the test checks both that no handle to it is
        // open and that it no longer exists.
        assertEquals(0, openFiles(VideoManager.sharedInstance().lastGif));
        assertFalse(lastGif().exists());
    }
}
