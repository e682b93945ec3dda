package com.belberex.faceinhole.gifs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belberex.faceinhole.common.gifs.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /** Does the host's part of a bind: the client gets the download service's binder. */
    static MyDownloaderService bindableService() {
        ServiceController<MyDownloaderService> controller = Robolectric.buildService(MyDownloaderService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
            new ComponentName(RuntimeEnvironment.getApplication(), MyDownloaderService.class),
            controller.get().onBind(new Intent()));
        return controller.get();
    }

    @Test
    public void withTheExpansionFileInPlaceStartupOpensTheScenarioList() throws Exception {
        Expansion.install(RuntimeEnvironment.getApplication());
        Startup startup = Robolectric.buildActivity(Startup.class).create().get();
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());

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
            cut.setLength(file.length() - 1);
        }
        bindableService();
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        assertNull(shadowOf(startup).getNextStartedActivity());
        assertEquals(MyDownloaderService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
