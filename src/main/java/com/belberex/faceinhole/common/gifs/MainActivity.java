/*
 * Runs the whole GIF screen flow. onCreate looks up every view by resource name through find,
 * loads the scenario list from ScenariosManager and attaches the listeners. A picked photo goes to
 * FaceDetectTask. A recorded clip has its file path resolved, and makeGif runs at once. makeGif
 * reads the four adjust sliders, starts the processing animation and passes either videoPath or
 * stillBitmap to a background task, so whether videoPath is null decides the route. Confirming the
 * caption, closing the sliders or picking a scenario while a GIF is shown rebuilds it; reset puts
 * the per-GIF state back to the pick-or-record buttons.
 */
package com.belberex.faceinhole.common.gifs;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belberex.faceinhole.common.gifs.core.AppSettings;
import com.belberex.faceinhole.common.gifs.core.AppUtils;
import com.belberex.faceinhole.common.gifs.core.ScenariosManager;
import com.belberex.faceinhole.common.gifs.model.ImageSettings;
import com.belberex.faceinhole.common.gifs.model.Scenario;
import com.zenrodor.TouchImage.TouchImage;

import java.util.ArrayList;

import ads.InterstitialAds;

/**
 * Main screen: lists the scenarios of the expansion file, takes a photo from the library or a clip
 * from the camera app, and starts the tasks that make, show and save the GIF. scenarioId holds
 * the _id of the selected scenario; pendingScenarioId the one that the face was aligned to.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request codes that onActivityResult uses to tell a library pick from a camera recording.
     */
    static final int PICK_IMAGE = 1;
    static final int RECORD_VIDEO = 2;

    /**
     * The list the adapter binds; onCreate fills it from an empty query, which returns every
     * loaded scenario.
     */
    ArrayList<Scenario> scenarios;
    RecyclerView recyclerView;
    RecyclerView.Adapter<RecyclerView.ViewHolder> scenarioAdapter;
    int scenarioId;
    int pendingScenarioId;
    Bitmap previewBitmap;
    // What the screen showed when OK was pressed; the GIF is made again from it.
    Bitmap stillBitmap;
    /**
     * When non-null, the GIF is built from the recorded clip; a library pick and reset both set it
     * back to null.
     */
    String videoPath;
    String gifText;
    /**
     * The camera the next record intent asks for; changeCamButton toggles it and reset leaves it
     * alone.
     */
    boolean frontCamera = true;
    /**
     * Refreshed from the caption view's current top on every makeGif call.
     */
    int textPositionY;
    // Counts the GIFs made since the last ad; the tasks show one after the sixth.
    int gifsSinceAd;

    TouchImage touchImage;
    TouchImage adjustFrame;
    ImageView gifView;
    ImageView adjustMask;
    View gifAdjustPanel;
    View gifContainer;
    View adjustSliders;
    TextView gifTextView;
    EditText gifEditText;
    View libraryButton;
    View recordGroup;
    View changeCamButton;
    View okButton;
    View flipImage;
    View settingsButton;
    View shareButton;
    View resetButton;
    ProgressBar recordProgress;
    View recordProgressInside;
    View processView;
    View travoltaPanel;
    View travoltaImage;
    /**
     * Indexed 0 brightness, 1 contrast, 2 saturation, 3 hue; the slider loop in onCreate and
     * makeGif both rely on this order.
     */
    final SeekBar[] adjustBars = new SeekBar[4];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings and scenarios are loaded before the layout is inflated, and
        // ScenariosManager.open reads the expansion file synchronously on this thread.
        super.onCreate(savedInstanceState);
        AppSettings.init(this);
        ScenariosManager.sharedInstance().open(this);
        // AppUtils gives 0 for an unknown name, so a renamed layout or view id fails here or in
        // find at run time, not at compile time.
        setContentView(AppUtils.getIDLayout("activity_main", this));

        touchImage = find("touchImage");
        adjustFrame = find("adjustFrame");
        // Dragging is off for the adjust preview, so the sliders are the only way to change it.
        adjustFrame.canDrag = false;
        gifView = find("gifView");
        adjustMask = find("adjustMask");
        gifAdjustPanel = find("gifAdjustPanel");
        gifContainer = find("gifContainer");
        adjustSliders = find("adjustSliders");
        gifTextView = find("gifTextView");
        gifEditText = find("gifEditText");
        libraryButton = find("libraryButton");
        recordGroup = find("recordGroup");
        changeCamButton = find("changeCamButton");
        okButton = find("okButton");
        flipImage = find("flipImage");
        settingsButton = find("settingsButton");
        shareButton = find("shareButton");
        resetButton = find("resetButton");
        recordProgress = find("recordProgress");
        recordProgressInside = find("recordProgressInside");
        processView = find("processView");
        travoltaPanel = find("travoltaPanel");
        travoltaImage = find("travoltaImage");
        recyclerView = find("recyclerView");

        // With at least one scenario, the first in order becomes both the selected and the aligned
        // one; with none, both ids stay 0.
        scenarios = ScenariosManager.sharedInstance().searchScenarios("");
        if (!scenarios.isEmpty()) {
            scenarioId = scenarios.get(0)._id;
            pendingScenarioId = scenarioId;
        }
        scenarioAdapter = new ScenarioAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(scenarioAdapter);

        ((EditText) find("searchText")).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a separate SearchTask with the whole current text.
                new SearchTask(MainActivity.this).execute(s.toString());
            }
        });

        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen image comes back to onActivityResult under PICK_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE);
            }
        });

        find("recordButton").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                // Asks the camera app for at most 3 seconds of video.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 3);
                // Two extras ask for the chosen camera: this one as 1 for front and 0 for back,
                // the next as a boolean.
                intent.putExtra("android.intent.extras.CAMERA_FACING", frontCamera ? 1 : 0);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", frontCamera);
                startActivityForResult(intent, RECORD_VIDEO);
            }
        });

        changeCamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the next record intent uses the new value.
                frontCamera = !frontCamera;
            }
        });

        flipImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                touchImage.flipH();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The GIF is made from what the photo area shows, at the screen's size.
                stillBitmap = Bitmap.createBitmap(touchImage.getWidth(), touchImage.getHeight(), Bitmap.Config.ARGB_8888);
                // Draws the view as it is rendered now, so any flip or placement shown on screen
                // ends up in stillBitmap.
                touchImage.draw(new Canvas(stillBitmap));
                // Records the scenario under which this still was confirmed.
                pendingScenarioId = scenarioId;
                okButton.setVisibility(View.GONE);
                flipImage.setVisibility(View.GONE);
                makeGif();
            }
        });

        gifTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gifTextView.setVisibility(View.GONE);
                gifEditText.setVisibility(View.VISIBLE);
                gifEditText.requestFocus();
            }
        });

        gifEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, not only Done, commits the caption and rebuilds the GIF.
                gifText = gifEditText.getText().toString();
                gifEditText.setVisibility(View.GONE);
                gifTextView.setVisibility(View.VISIBLE);
                makeGif();
                return true;
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button toggles the adjust panel: opening shows the preview, and closing
                // hides it and rebuilds the GIF with the slider values.
                if (adjustSliders.getVisibility() != View.VISIBLE) {
                    // The preview shows the placed face under the scenario frame, at the GIF's
                    // size.
                    adjustFrame.reset();
                    if (adjustFrame.getDrawable() != null)
                        adjustFrame.zoomlefttop((float) gifView.getLayoutParams().width / adjustFrame.getDrawable().getIntrinsicWidth());
                    adjustSliders.setVisibility(View.VISIBLE);
                    gifAdjustPanel.setVisibility(View.VISIBLE);
                } else {
                    adjustSliders.setVisibility(View.GONE);
                    gifAdjustPanel.setVisibility(View.GONE);
                    makeGif();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveGifTask(MainActivity.this, MainActivity.this).execute();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        // These names must stay in adjustBars' index order.
        String[] bars = {"brightnessBar", "contrastBar", "saturationBar", "hueBar"};
        for (int i = 0; i < bars.length; i++) {
            adjustBars[i] = find(bars[i]);
            // A final copy of the index, so the anonymous listener can read it.
            final int bar = i;
            adjustBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is ignored, so a programmatic setProgress also updates the preview.
                    // The GIF itself only picks up the values on the next makeGif.
                    if (bar == 0) adjustFrame.setBrightness(progress);
                    else if (bar == 1) adjustFrame.setContrast(progress);
                    else if (bar == 2) adjustFrame.setSaturation(progress);
                    else adjustFrame.setColor(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    /**
     * The unchecked cast takes whatever type the caller assigns to, so a view of the wrong type
     * fails with ClassCastException at the call site.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T find(String name) {
        return (T) findViewById(AppUtils.getID(name, this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without a URI are ignored, and the screen stays as it was.
        if (resultCode != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (requestCode == PICK_IMAGE) {
            // A photo replaces any earlier clip, so the next makeGif takes the still route.
            videoPath = null;
            // The photo goes to FaceDetectTask; this method does not call makeGif for it.
            new FaceDetectTask(this, this).execute(uri);
        } else if (requestCode == RECORD_VIDEO) {
            // The URI path is the fallback if the media store returns no row for the recording.
            videoPath = uri.getPath();
            // Asks only for the DATA column, which is why column 0 is read below.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst())
                    videoPath = cursor.getString(0);
                cursor.close();
            }
            // The clip is built at once under the current scenario, so the pick and record buttons
            // are hidden first.
            pendingScenarioId = scenarioId;
            libraryButton.setVisibility(View.GONE);
            recordGroup.setVisibility(View.GONE);
            changeCamButton.setVisibility(View.GONE);
            makeGif();
        }
    }

    /**
     * Makes the GIF from the clip, or else from the still, with the caption, the selected scenario
     * and the adjust sliders.
     */
    private void makeGif() {
        // Raw slider progress values are copied into the settings for this build.
        ImageSettings settings = new ImageSettings();
        settings.brightness = adjustBars[0].getProgress();
        settings.contrast = adjustBars[1].getProgress();
        settings.saturation = adjustBars[2].getProgress();
        settings.hue = adjustBars[3].getProgress();
        textPositionY = gifTextView.getTop();

        travoltaPanel.setVisibility(View.VISIBLE);
        processView.setVisibility(View.VISIBLE);
        recordProgressInside.setVisibility(View.VISIBLE);
        // The cast needs the view's background to be an AnimationDrawable; setVisible with restart
        // true starts it again from its first frame.
        AnimationDrawable animation = (AnimationDrawable) travoltaImage.getBackground();
        animation.setVisible(true, true);
        animation.start();

        // A non-null videoPath wins even if a still exists. The clip uses touchImage's size and
        // the still uses its own bitmap's size. On the still branch, stillBitmap must already be
        // set by the OK button.
        if (videoPath != null)
            new VideoGifTask(this, this, touchImage.getWidth(), touchImage.getHeight(), settings).execute();
        else
            new StillGifTask(this, this, stillBitmap.getWidth(), stillBitmap.getHeight(), settings).execute(stillBitmap);
    }

    /** Back to picking or recording: the GIF, its buttons and the photo go; so do caption and clip. */
    private void reset() {
        // INVISIBLE, not GONE, keeps the container's space in the layout, and because
        // selectScenario only rebuilds when it is VISIBLE, a scenario pick after reset does
        // nothing more than recolour the list.
        gifContainer.setVisibility(View.INVISIBLE);
        gifAdjustPanel.setVisibility(View.GONE);
        adjustSliders.setVisibility(View.GONE);
        gifEditText.setVisibility(View.GONE);
        gifTextView.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        okButton.setVisibility(View.GONE);
        flipImage.setVisibility(View.GONE);
        touchImage.setImageDrawable(null);
        touchImage.setVisibility(View.INVISIBLE);
        libraryButton.setVisibility(View.VISIBLE);
        recordGroup.setVisibility(View.VISIBLE);
        changeCamButton.setVisibility(View.VISIBLE);
        // The caption and all per-GIF data are cleared, but the selected scenario, the camera
        // choice and the slider positions stay.
        gifEditText.setText("");
        gifText = null;
        previewBitmap = null;
        stillBitmap = null;
        videoPath = null;
    }

    void showAdIfInstalled() {
        InterstitialAds.request(this);
    }

    private void selectScenario(int scenarioId) {
        // The parameter shadows the field, so this. is what stores it.
        this.scenarioId = scenarioId;
        // Rebinds every row so that both the old and the new selection recolour.
        scenarioAdapter.notifyDataSetChanged();
        // With a GIF on screen it is made again in the new scenario.
        if (gifContainer.getVisibility() == View.VISIBLE)
            makeGif();
    }

    private class ScenarioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows are plain TextViews built in code; setPadding takes pixels, so 24 is not scaled
            // by density.
            TextView title = new TextView(parent.getContext());
            title.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(title) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads the activity's scenarios field directly, so any replacement list needs
            // notifyDataSetChanged to stay in step with getItemCount.
            final Scenario scenario = scenarios.get(position);
            boolean selected = scenario._id == scenarioId;
            TextView title = (TextView) holder.itemView;
            title.setText(scenario.scenarioTitle);
            // The selected row is white on black and the others black on white; colours are looked
            // up by resource name.
            title.setTextColor(getResources().getColor(AppUtils.getIDColor(selected ? "WHITE" : "BLACK", MainActivity.this)));
            title.setBackgroundColor(getResources().getColor(AppUtils.getIDColor(selected ? "BLACK" : "WHITE", MainActivity.this)));
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Captures the row's scenario, not its position, so a click selects the right
                    // id even after the list changes.
                    selectScenario(scenario._id);
                }
            });
        }

        @Override
        public int getItemCount() {
            return scenarios.size();
        }
    }
}
