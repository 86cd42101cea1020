package by.pellevan.med.plugins;

import android.app.Activity;

/**
 * The app's pause and resume, as network adapters and timers see them.
 */
public interface PluginActLifecycle {
    void addListener(Listener listener);

    void removeListener(Listener listener);

    interface Listener {
        void onPause(Activity activity);

        void onResume(Activity activity);
    }
}
