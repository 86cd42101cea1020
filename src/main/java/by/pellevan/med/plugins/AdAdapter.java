package by.pellevan.med.plugins;

import android.app.Activity;
import android.view.View;

/**
 * Loads and shows one line item's ad. The listener given to fetch hears both the fetch's answer
 * and, after show, the show's events.
 */
public abstract class AdAdapter {
    public interface Listener {
        void onReady();

        void onNoFill();

        void onError(int error, String message);

        void onExpired();

        void onShowStarted();

        void onShowFailed(int error, String message);

        void onClick();

        void onRewarded();

        void onDismissed();
    }

    public abstract void fetch(Listener listener);

    public abstract void show(Activity activity);

    /**
     * The banner's view once it is ready; null for fullscreen ads.
     */
    public View getBannerView() {
        return null;
    }

    public void destroy() {
    }
}
