/*
 * Tests MainActivity's search, sharing, reset and ad counting through the MainScreen helpers,
 * reading results from the activity's fields, the latest dialog and the analytics events logged
 * through Answers.
 */
package com.belberex.faceinhole.common.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belberex.faceinhole.common.gifs.core.VideoManager;
import com.belberex.faceinhole.gifs.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import ads.InterstitialAds;

public class MainScreenTest extends MainScreen {

    /**
     * Reads the standard message view of the most recently shown dialog, whichever screen showed
     * it.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private AnswersEvent lastEvent() {
        // The newest event is last; an empty list makes get(-1) throw IndexOutOfBoundsException.
        List<AnswersEvent> events = Answers.getInstance().events;
        return events.get(events.size() - 1);
    }

    @Test
    public void searchShowsTheMatchingScenariosAndLogsTheSearch() {
        EditText search = activity.findViewById(R.id.searchText);
        // An upper-case query still finds Snowman, so matching ignores case; idle lets any queued
        // work finish before the list children are counted.
        search.setText("SNOW");
        idle();
        assertEquals(1, activity.scenarios.size());
        assertEquals(1, activity.recyclerView.getChildCount());
        assertEquals("Snowman", ((TextView) activity.recyclerView.getChildAt(0)).getText().toString());
        // The query is logged exactly as it was typed, not lower-cased.
        assertEquals("SNOW", lastEvent().attributes.get("query"));

        search.setText("dragon");
        idle();
        assertEquals(0, activity.recyclerView.getChildCount());
        // A query with no match empties the list and is logged under its own event name instead of
        // the query event.
        assertEquals("SearchNotFound", lastEvent().name);
    }

    @Test
    public void shareSavesTheGifToThePublicFolder() throws Exception {
        makeStillGif(solid(400, 400, Color.RED));
        activity.shareButton.performClick();
        idle();
        // The copy goes under the same file name into FiHGifs in external storage; equal lengths
        // check the copy without reading both files.
        File saved = new File(new File(Environment.getExternalStorageDirectory(), "FiHGifs"), VideoManager.sharedInstance().lastGif);
        assertEquals(lastGif().length(), saved.length());
        assertEquals(activity.getString(R.string.STR_SHARE_SAVEDTOCAMERAROLL), dialogMessage());
    }

    @Test
    public void shareWithoutAGifShowsTheFailure() {
        // With no GIF name recorded, sharing has nothing to copy and must report the failure
        // message.
        VideoManager.sharedInstance().lastGif = null;
        activity.shareButton.performClick();
        idle();
        assertEquals(activity.getString(R.string.STR_SHARE_SAVEDTOCAMERAROLLFAIL), dialogMessage());
    }

    @Test
    public void resetGoesBackToPickingOrRecording() throws Exception {
        makeStillGif(solid(400, 400, Color.RED));
        // Set by hand so that the test can see reset clear the caption.
        activity.gifText = "caption";
        // Reset acts at once, so the assertions follow without idle.
        activity.resetButton.performClick();
        assertEquals(View.INVISIBLE, activity.gifContainer.getVisibility());
        assertEquals(View.INVISIBLE, activity.touchImage.getVisibility());
        assertEquals(View.GONE, activity.shareButton.getVisibility());
        assertEquals(View.VISIBLE, activity.libraryButton.getVisibility());
        assertEquals(View.VISIBLE, activity.recordGroup.getVisibility());
        assertNull(activity.gifText);
        assertNull(activity.stillBitmap);
        assertNull(activity.touchImage.getDrawable());
    }

    @Test
    public void theSixthGifAsksForAnAd() throws Exception {
        // The counter is static and may already hold requests from earlier tests, so only the
        // difference is checked.
        int requests = InterstitialAds.requests;
        // Starting at 4, the GIF made next is the fifth and requests no ad; remaking it by
        // confirming the caption editor is the sixth, which requests one and sets the counter back
        // to 0.
        activity.gifsSinceAd = 4;
        makeStillGif(solid(400, 400, Color.RED));
        assertEquals(requests, InterstitialAds.requests);
        activity.gifEditText.onEditorAction(EditorInfo.IME_ACTION_DONE); // the GIF made again
        idle();
        assertEquals(requests + 1, InterstitialAds.requests);
        assertEquals(0, activity.gifsSinceAd);
    }
}
