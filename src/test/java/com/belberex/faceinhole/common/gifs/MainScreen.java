/*
 * Base class for Robolectric tests of MainActivity. Before each test it sends AsyncTask work to a
 * paused executor, copies the sample expansion file into place, launches the activity and drains
 * everything queued. Subclasses drive the screen through the helpers: save and answer feed a
 * picked file back as an activity result, and makeStillGif chains a pick with the OK button.
 * gifFrames, lastGif, openFiles and near let tests inspect the written GIF, file handles left open
 * and pixel colours.
 */
package com.belberex.faceinhole.common.gifs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.belberex.faceinhole.common.gifs.core.VideoManager;
import com.belberex.faceinhole.gifs.Expansion;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** The main screen with the sample scenarios, its tasks run by idle(). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MainScreen.PhotoLibrary.class)
public abstract class MainScreen {
    /** The host's photo library: Robolectric's own hands back a blank picture, this one decodes it. */
    @Implements(MediaStore.Images.Media.class)
    public static class PhotoLibrary {
        /**
         * Opens the Uri through the resolver and decodes the stream, which is closed whether or
         * not decoding succeeds; BitmapFactory returns null for bytes it cannot decode, so a
         * non-image file gives a null bitmap rather than an exception.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * Each test instance has its own executor; AsyncTask work waits here until idle() calls
     * runAll.
     */
    final PausedExecutorService background = new PausedExecutorService();
    MainActivity activity;

    @Before
    public void launch() throws Exception {
        // Set before the activity is built, so that any AsyncTask started during setup lands on
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Expansion.install(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains whatever the launch queued, so each test begins on a settled screen.
        idle();
    }

    /** Runs the background work and what it posts until nothing is left. */
    void idle() {
        // Background tasks can post to the main looper, and main-looper callbacks can queue more
        // background tasks, so the two are drained in turn until a pass leaves the executor empty.
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG into the activity's cache, replacing any earlier file of the same
     * name, and returns its file Uri for use as a picker result.
     */
    Uri save(Bitmap bitmap, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Hands the activity the result of the activity that the click started. */
    void answer(Runnable click, Uri result) {
        // The click must start an activity for result; if it starts none, the lookup below returns
        // null and the test fails on the dereference.
        click.run();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with the Uri as data, matched to the request that was just started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(result));
        // Lets the activity finish handling the result, including any work that handling starts,
        // before the caller asserts.
        idle();
    }

    void pickPhoto(Bitmap photo) throws Exception {
        // Every pick is written to the same photo.png, so each pick replaces the previous file.
        answer(() -> activity.libraryButton.performClick(), save(photo, "photo.png"));
    }

    /** Picks a photo and makes the GIF from it. */
    void makeStillGif(Bitmap photo) throws Exception {
        pickPhoto(photo);
        activity.okButton.performClick();
        // The GIF is made as background work; idle runs it so that the file is written before this
        // returns.
        idle();
    }

    static List<BufferedImage> gifFrames(File gif) {
        List<BufferedImage> frames = new ArrayList<>();
        // getNumImages(true) scans the whole stream to count the frames; an IOException becomes an
        // AssertionError so the calling test fails without declaring it.
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) frames.add(reader.read(i));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return frames;
    }

    File lastGif() {
        // Resolves the name VideoManager last recorded against the app's external files directory;
        // the file need not exist, and some tests check that it does not.
        return new File(activity.getExternalFilesDir(null), VideoManager.sharedInstance().lastGif);
    }

    /** How many of this process's open files have the given part in their path. */
    static int openFiles(String part) {
        int open = 0;
        // Relies on Linux's /proc/self/fd, where each entry is a link to whatever the descriptor
        // has open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // Counts substring matches, so a file held open twice counts twice; a descriptor
                // closed between listing and reading throws and is simply not counted.
                if (Files.readSymbolicLink(fd.toPath()).toString().contains(part)) open++;
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    /** Whether two colours differ by at most 12 in each channel. */
    static boolean near(int expected, int actual) {
        // Alpha is ignored; for example rgb(230, 40, 200) against rgb(240, 35, 195) passes with
        // differences of 10, 5 and 5, while a difference of 13 in any one channel fails.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 12
            && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
            && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
    }
}
