// Stands in for Crashlytics (crash reporting), which can't be had here: a caught exception goes to
// the device log instead of to a crash report.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
