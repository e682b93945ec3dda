/*
 * Tests Startup, which either forwards to MainActivity when the expansion file is in place and
 * intact, or starts MyDownloaderService and shows its state. The service is built by Robolectric
 * and bound by hand through bindableService. Tests call Startup's downloader client callbacks
 * directly and read its status text, buttons and started intents. Verifying a delivered file runs
 * as AsyncTask work on a paused executor, which idle drains together with the main looper.
 */
package com.belberex.faceinhole.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belberex.faceinhole.common.gifs.MainActivity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Receives tasks only once delivered() overrides the AsyncTask executor; before that, runAll
     * finds nothing and idle only drains the main looper.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private ServiceController<MyDownloaderService> service;
    private Startup startup;

    /** Does the host's part of a bind: the client gets the download service's binder. */
    private void bindableService() {
        service = Robolectric.buildService(MyDownloaderService.class).create();
        // Registering the service's binder for its component gives a later bindService to
        // MyDownloaderService this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), MyDownloaderService.class),
            service.get().onBind(new Intent()));
    }

    /** Startup without the expansion file, connected to the service that it started. */
    private void startDownloadScreen() {
        bindableService();
        // setup runs Startup's whole lifecycle, during which it starts the service.
        startup = Robolectric.buildActivity(Startup.class).setup().get();
        // Robolectric only records started services, so the recorded intent is delivered by hand
        // as the service's first start command.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
        idle();
    }

    private void idle() {
        do {
            background.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.hasQueuedTasks());
    }

    private String status() {
        return startup.statusText.getText().toString();
    }

    @Test
    public void withTheExpansionFileInPlaceStartupOpensTheScenarioList() throws Exception {
        Expansion.install(RuntimeEnvironment.getApplication());
        // With the file in place, create() alone starts MainActivity and finishes Startup.
        startup = Robolectric.buildActivity(Startup.class).create().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());

        // MainActivity is built from the intent that Startup sent, so any extras it set carry
        // over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals(3, list.getChildCount());
        assertEquals("Space Walk", ((TextView) list.getChildAt(0)).getText().toString());
    }

    @Test
    public void anExpansionFileOfAnotherSizeKeepsTheDownloadScreen() throws Exception {
        File file = Expansion.install(RuntimeEnvironment.getApplication());
        try (RandomAccessFile cut = new RandomAccessFile(file, "rw")) {
            // Shortening the file by one byte is enough to make Startup treat it as missing.
            cut.setLength(file.length() - 1);
        }
        bindableService();
        startup = Robolectric.buildActivity(Startup.class).setup().get();
        // Nothing is forwarded; the downloader service is started instead.
        assertNull(shadowOf(startup).getNextStartedActivity());
        assertEquals(MyDownloaderService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheFileTheDownloadEndsUnlicensed() {
        startDownloadScreen();
        // The service's run ends in the unlicensed failure state, which is shown as the status
        // while the progress area is hidden.
        assertEquals(startup.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status());
        assertEquals(View.GONE, startup.progressContainer.getVisibility());
    }

    @Test
    public void pauseResumeAndCellularButtonsReachTheService() {
        startDownloadScreen();
        // Puts the client in the downloading state so that the toggle acts as pause; idle lets the
        // request reach the service and its answer come back.
        startup.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        startup.toggleButton.performClick();
        idle();
        assertEquals(startup.getString(com.google.android.vending.expansion.downloader.R.string.state_paused_by_request), status());
        assertEquals(startup.getString(R.string.text_button_resume), startup.toggleButton.getText().toString());
        // Resuming runs the download again, which ends unlicensed as before.
        startup.toggleButton.performClick();
        idle();
        assertEquals(startup.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status());

        startup.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.VISIBLE, startup.cellularWarning.getVisibility());
        // The Wi-Fi settings button hides the warning at once; after idle the service allows
        // cellular, and the resumed run again ends unlicensed.
        startup.findViewById(R.id.wifiSettingsButton).performClick();
        assertEquals(View.GONE, startup.cellularWarning.getVisibility());
        idle();
        assertTrue(service.get().isCellularAllowed());
        assertEquals(startup.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed), status());

        startup.findViewById(R.id.settingsButton).performClick();
        // The settings button opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(startup).getNextStartedActivity().getAction());
    }

    @Test
    public void progressFillsSpeedTimeFractionAndPercent() {
        startup = Robolectric.buildActivity(Startup.class).create().get();
        // Total 3,145,728 bytes is 3.00 MB and progress 1,572,864 is 1.50 MB, or 50%; 75,000 ms is
        // 1:15; a speed of 2.048 bytes per ms is 2048 B/s, or 2.00 KB/s; the bar's 6144 is
        // 1,572,864 / 256.
        startup.onDownloadProgress(new DownloadProgressInfo(3145728, 1572864, 75000, 2.048f));
        assertEquals("2.00 KB/s", ((TextView) startup.findViewById(R.id.progressAverageSpeed)).getText().toString());
        assertEquals("Time remaining: 1:15", ((TextView) startup.findViewById(R.id.progressTimeRemaining)).getText().toString());
        assertEquals("1.50MB / 3.00MB", ((TextView) startup.findViewById(R.id.progressAsFraction)).getText().toString());
        assertEquals("50%", ((TextView) startup.findViewById(R.id.progressAsPercentage)).getText().toString());
        assertEquals(6144, ((ProgressBar) startup.findViewById(R.id.progressBar)).getProgress());
    }

    /** Startup waiting for the download, then handed the delivered file. */
    private File delivered(String damage) throws Exception {
        // Set before Startup exists, so the verification it starts waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Installing and then deleting leaves the folder with no file, so create() takes the
        // download path.
        Expansion.install(RuntimeEnvironment.getApplication()).delete();
        startup = Robolectric.buildActivity(Startup.class).create().get();
        // The file appears only after Startup is waiting, as if the download had delivered it.
        File file = Expansion.install(RuntimeEnvironment.getApplication());
        if (damage != null) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // ISO-8859-1 maps each byte to one char, so the string index is the byte index;
            // flipping the lowest bit keeps the size but changes the content of the first match.
            int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(damage);
            bytes[at] ^= 1;
            Files.write(file.toPath(), bytes);
        }
        // Reporting completion starts the entry-by-entry check as an AsyncTask.
        startup.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        return file;
    }

    @Test
    public void aDeliveredFileIsCheckedEntryByEntry() throws Exception {
        delivered(null);
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());

        // Damage inside the entry holding Snowman fails the check, and the toggle then finishes
        // Startup.
        delivered("Snowman");
        idle();
        assertNull(shadowOf(startup).getNextStartedActivity());
        assertEquals(startup.getString(R.string.text_verification_failed), status());
        startup.toggleButton.performClick();
        assertTrue(startup.isFinishing());

        // The button stops a running check before it reaches the damaged entry.
        delivered("IEND");
        // Before idle the check is only queued, so the status still shows that it is verifying.
        assertEquals(startup.getString(R.string.text_verifying_download), status());
        startup.toggleButton.performClick();
        // Once the check is stopped, the damage is never reported and Startup forwards to
        // MainActivity after the queue drains.
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAlarmThatTheServiceSetsStartsItAgain() {
        bindableService();
        service.destroy();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // After destroy, the alarm manager holds a pending intent aimed at MyAlarmReceiver.
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MyAlarmReceiver.class.getName(), alarm.getComponent().getClassName());

        // Delivering that intent to the receiver by hand starts the downloader service again.
        new MyAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);
        assertEquals(MyDownloaderService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
