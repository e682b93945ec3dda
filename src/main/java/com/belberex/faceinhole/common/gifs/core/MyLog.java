package com.belberex.faceinhole.common.gifs.core;

import android.util.Log;

/**
 * The app's debug log, under one tag.
 */
public class MyLog {

	public static void d(String message) {
		Log.d("FaceInHole", message);
	}
}
