/*
 * Subclasses supply the listener type and the fire methods; this base filters waterfall bus events
 * by waterfall id, so one bus can serve several placements, and turns the matching events into
 * fire calls. install must run before fetch or show, since both use the id it stores. Fire methods
 * iterate a copy of the listener list, so adding a listener during a callback does not disturb the
 * iteration.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.mediation.Waterfall;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.ArrayList;

/**
 * One placement as the app sees it: fetches and shows its waterfall's ads and tells the app's
 * listeners of its waterfall's events. A fullscreen placement fetches again after each dismissal.
 */
public abstract class PlacementLifecycle<L> extends WaterfallBus.Listener {
    protected final Waterfall _waterfall;
    protected final Registry _registry;
    /**
     * Set by install; fetches use it to pick the waterfall, and isMine compares each event's item
     * against it.
     */
    protected String _waterfallId;
    private final ArrayList<L> _listeners = new ArrayList<L>();
    /**
     * Elapsed realtime of the last accepted show; it stays 0 until then, so getMsSinceLastShow
     * first returns the time since boot.
     */
    private long _lastShowTimeMs = 0;
    /**
     * Cleared by InterstitialLifecycle.stopFetching, set again by the next fetch.
     */
    protected boolean _fetchAfterDismiss = true;

    protected PlacementLifecycle(Waterfall waterfall, Registry registry) {
        _waterfall = waterfall;
        _registry = registry;
    }

    public void install(String waterfallId, WaterfallBus bus, SuspiciousNetworkGuard guard) {
        _waterfallId = waterfallId;
        bus.addListener(0, this);
        bus.addListener(0, guard);
    }

    public void addListener(L listener) {
        synchronized (_listeners) {
            // A listener added twice is notified only once.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    protected ArrayList<L> getListeners() {
        synchronized (_listeners) {
            return new ArrayList<L>(_listeners);
        }
    }

    public abstract AdType getAdType();

    public void fetch() {
        _fetchAfterDismiss = true;
        _waterfall.fetch(_waterfallId);
    }

    public boolean canShowAd() {
        // An ad already on screen blocks another show, even if the next one is ready.
        return _waterfall.isReady() && !_waterfall.isShowing();
    }

    public boolean isShowing() {
        return _waterfall.isShowing();
    }

    public long getMsSinceLastShow() {
        return SystemClock.elapsedRealtime() - _lastShowTimeMs;
    }

    public void show() {
        if (!canShowAd()) {
            // For an interstitial the reason reads "No Interstitial is ready to show": toString
            // gives the enum constant name, not the MoPub name.
            fireShowFailed(String.format("No %s is ready to show", getAdType().toString()));
            return;
        }
        // Stamped before the waterfall show, so the time counts from the request even if the
        // network later reports a show failure.
        _lastShowTimeMs = SystemClock.elapsedRealtime();
        _waterfall.show(_registry.pluginDeps.contextReference.getActivity());
    }

    public abstract void fireShowFailed(String reason);

    protected abstract void fireReady();

    protected abstract void fireShown();

    protected abstract void fireClicked();

    protected void fireDismissed() {
    }

    protected void fireRewarded() {
    }

    private boolean isMine(LineItem lineItem) {
        return lineItem.getWaterfallId().equals(_waterfallId);
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        if (isMine(lineItem)) {
            fireReady();
        }
    }

    @Override
    public void onShowStarted(LineItem lineItem) {
        if (isMine(lineItem)) {
            fireShown();
        }
    }

    @Override
    public void onShowFailed(LineItem lineItem, int error, String message) {
        if (isMine(lineItem)) {
            fireShowFailed(message);
        }
    }

    @Override
    public void onClick(LineItem lineItem) {
        if (isMine(lineItem)) {
            fireClicked();
        }
    }

    @Override
    public void onRewarded(LineItem lineItem) {
        if (isMine(lineItem)) {
            fireRewarded();
        }
    }

    @Override
    public void onDismissed(LineItem lineItem) {
        if (isMine(lineItem)) {
            fireDismissed();
            // The refetch uses the stored id, which isMine has just shown to equal the item's.
            if (_fetchAfterDismiss) {
                _waterfall.fetch(_waterfallId);
            }
        }
    }
}
