/*
 * Interstitial placement: maps PlacementLifecycle's callbacks onto InterstitialListener, each
 * fired on a copy of the listener list taken under its lock. Dismissal, inherited from the base,
 * notifies listeners and then refetches unless stopFetching was called since the last fetch.
 */
package by.pellevan.med.common;

import by.pellevan.med.AdType;
import by.pellevan.med.InterstitialListener;
import by.pellevan.med.mediation.InterstitialWaterfall;

public final class InterstitialLifecycle extends PlacementLifecycle<InterstitialListener> {
    public InterstitialLifecycle(InterstitialWaterfall waterfall, Registry registry) {
        super(waterfall, registry);
    }

    @Override
    public AdType getAdType() {
        return AdType.Interstitial;
    }

    /**
     * No fetch after the next dismissals, until the app fetches again.
     */
    public void stopFetching() {
        // Affects only onDismissed's refetch; the next fetch() sets the flag back to true.
        _fetchAfterDismiss = false;
    }

    @Override
    public void fireShowFailed(String reason) {
        // Reached both when show() finds nothing ready and when the waterfall reports a show
        // failure for this placement.
        for (InterstitialListener listener : getListeners()) {
            listener.onInterstitialShowFailed(reason);
        }
    }

    @Override
    protected void fireReady() {
        for (InterstitialListener listener : getListeners()) {
            listener.onInterstitialReady();
        }
    }

    @Override
    protected void fireShown() {
        for (InterstitialListener listener : getListeners()) {
            listener.onInterstitialShown();
        }
    }

    @Override
    protected void fireClicked() {
        for (InterstitialListener listener : getListeners()) {
            listener.onInterstitialClicked();
        }
    }

    @Override
    protected void fireDismissed() {
        for (InterstitialListener listener : getListeners()) {
            listener.onInterstitialDismissed();
        }
    }
}
