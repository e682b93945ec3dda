package com.belberex.faceinhole.common.gifs.core;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

/**
 * App-wide values: the main expansion file the app expects, and the display's values, filled by
 * init when the main screen starts.
 */
public class AppSettings {

	public static final int EXPANSION_VERSION_MAIN = 1;
	// Size in bytes of the main expansion file that this version ships with.
	public static final long EXPANSION_FILE_SIZE = 8845L;

	// Screen size in which the scenarios' reference eye positions are given.
	public static final Point scenarioRef = new Point(320, 480);

	public static int screenWidth;
	public static float appScale;
	public static Typeface fontBold;

	public static void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		appScale = metrics.density;
		fontBold = Typeface.DEFAULT_BOLD;
	}
}
