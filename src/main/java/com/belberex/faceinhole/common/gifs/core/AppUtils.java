package com.belberex.faceinhole.common.gifs.core;

import android.content.Context;

/**
 * Finds the app's resources by name, so the common package needs no R class of its own. An
 * unknown name gives 0.
 */
public class AppUtils {

	private static int getIdentifier(String name, String type, Context context) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getID(String name, Context context) {
		return getIdentifier(name, "id", context);
	}

	public static int getIDString(String name, Context context) {
		return getIdentifier(name, "string", context);
	}

	public static int getIDStyle(String name, Context context) {
		return getIdentifier(name, "style", context);
	}

	public static int getIDColor(String name, Context context) {
		return getIdentifier(name, "color", context);
	}

	public static int getIDLayout(String name, Context context) {
		return getIdentifier(name, "layout", context);
	}
}
