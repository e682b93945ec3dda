/*
 * Copies the sample OBB from the source tree to the path the expansion downloader library derives
 * for the main expansion file of version EXPANSION_VERSION_MAIN. It creates the folders,
 * overwrites any earlier copy and returns the path, so tests can shorten, damage or delete the
 * file.
 */
package com.belberex.faceinhole.gifs;

import android.content.Context;

import com.belberex.faceinhole.common.gifs.core.AppSettings;
import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Puts the sample main expansion file where the app looks for it. */
public class Expansion {
    /**
     * The path is relative to the working directory, so tests must run from the module root.
     */
    public static final File SAMPLE = new File("src/main/expansion/main.1.com.belberex.faceinhole.gifs.obb");

    public static File install(Context context) throws IOException {
        File target = new File(Helpers.generateSaveFileName(context,
            Helpers.getExpansionAPKFileName(context, true, AppSettings.EXPANSION_VERSION_MAIN)));
        target.getParentFile().mkdirs();
        Files.copy(SAMPLE.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }
}
