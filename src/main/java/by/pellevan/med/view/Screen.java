/*
 * Fills a DisplayMetrics from the activity's default display, giving callers its size and density.
 */
package by.pellevan.med.view;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class Screen {
    public static DisplayMetrics getMetrics(Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
