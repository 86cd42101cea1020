/*
 * Keeps a foreground flag driven by onPause and onResume, and passes each event to a snapshot of
 * the listeners along with the activity from ContextReference. It also holds runnables until the
 * next resume. It starts in the foreground, so work asked for before any pause runs at once.
 */
package by.pellevan.med.common;

import android.app.Activity;

import by.pellevan.med.plugins.PluginActLifecycle;

import java.util.ArrayList;

public final class ActLifecycle implements PluginActLifecycle {
    private final ArrayList<Listener> _listeners = new ArrayList<Listener>();
    private volatile boolean _isInForeground = true;
    private ArrayList<Runnable> _foregroundQueue = new ArrayList<Runnable>();
    private final ContextReference _contextRef;

    public ActLifecycle(final ContextReference contextReference) {
        _contextRef = contextReference;
    }

    @Override
    public void addListener(final Listener listener) {
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    public void forget(final Runnable runnable) {
        _foregroundQueue.remove(runnable);
    }

    public boolean isInForeground() {
        return _isInForeground;
    }

    /**
     * The flag changes before listeners are called, so they already see the new state.
     */
    public void onPause() {
        _isInForeground = false;
        final ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<Listener>(_listeners);
        }
        final Activity activity = _contextRef.getActivity();
        for (final Listener listener : listeners) {
            listener.onPause(activity);
        }
    }

    public void onResume() {
        _isInForeground = true;
        final ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<Listener>(_listeners);
        }
        final Activity activity = _contextRef.getActivity();
        for (final Listener listener : listeners) {
            listener.onResume(activity);
        }
        // Listeners run before the queued runnables, and the queue is swapped out before it runs;
        // nothing is caught, so an exception from a listener or runnable stops the rest.
        if (!_foregroundQueue.isEmpty()) {
            final ArrayList<Runnable> list = _foregroundQueue;
            _foregroundQueue = new ArrayList<Runnable>();
            for (final Runnable runnable : list) {
                runnable.run();
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    /**
     * Unlike Connectivity, the same runnable may be queued more than once.
     */
    public void runWhenForeground(final Runnable runnable) {
        if (_isInForeground) {
            runnable.run();
        } else {
            _foregroundQueue.add(runnable);
        }
    }
}
