package by.pellevan.med.common;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The app's activity and context as init gave them; the activity is held weakly.
 */
public interface ContextReference {
    WeakReference<Activity> getWeakActivity();

    Activity getActivity();

    Context getAppContext();
}
