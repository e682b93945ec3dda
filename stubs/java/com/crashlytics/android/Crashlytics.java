/* Stand-in for Crashlytics (not served): a kit with nothing to report to. */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit{
}
