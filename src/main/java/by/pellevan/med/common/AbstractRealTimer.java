/*
 * One-shot timer measured against SystemClock.elapsedRealtime that hands its callbacks to
 * subclasses through invokeActions. start posts a timeout on the deps handler and subscribes to
 * activity lifecycle events. On resume the elapsed time is checked again, because handler delays
 * count uptime, which stops during deep sleep. Every state change locks on this.
 */
package by.pellevan.med.common;

import android.app.Activity;
import android.os.SystemClock;

import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;

import java.util.LinkedList;

public abstract class AbstractRealTimer<Callback> implements PluginActLifecycle.Listener {
    protected final LinkedList<Callback> _callbacks = new LinkedList<Callback>();
    private final long _delay;
    /**
     * Zero means not running; a pending timeout that fires after cancel sees zero and does
     * nothing.
     */
    private long _startedAt = 0;
    private final PluginDeps _deps;

    protected AbstractRealTimer(
            Registry reg,
            long delay,
            Callback callback
    ) {
        this(reg.pluginDeps, delay, callback);
    }

    protected AbstractRealTimer(
            PluginDeps deps,
            long delay,
            Callback callback
    ) {
        if (callback != null) {
            _callbacks.add(callback);
        }
        _deps = deps;
        _delay = delay;
    }

    private void onTimeout() {
        synchronized (this) {
            if (_startedAt > 0) {
                // Cancelling first clears the state and the listener before the callbacks run, so
                // a callback may call start again.
                cancel();
                invokeActions();
            }
        }
    }

    public void cancel() {
        synchronized (this) {
            _deps.handler.removeCallbacks(_timeout);
            _deps.lifecycle.removeListener(this);
            _startedAt = 0;
        }
    }

    protected abstract void invokeActions();

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
        synchronized (this) {
            if (_startedAt > 0) {
                long now = SystemClock.elapsedRealtime();
                // Example: delay 10000, started at 1000, resumed at 8000: 7000 has passed, so the
                // timeout is reposted for 1000 - 8000 + 10000 = 3000; resumed at 12000 instead,
                // the callbacks run at once.
                if (now - _startedAt >= _delay) {
                    cancel();
                    invokeActions();
                } else {
                    _deps.handler.removeCallbacks(_timeout);
                    _deps.handler.postDelayed(_timeout, _startedAt - now + _delay);
                }
            }
        }
    }

    public void prependCallback(final Callback onTimeout) {
        synchronized (this) {
            if (!_callbacks.contains(onTimeout)) {
                _callbacks.addFirst(onTimeout);
            }
        }
    }

    public void removeCallback(final Callback onTimeout) {
        synchronized (this) {
            _callbacks.remove(onTimeout);
        }
    }

    /**
     * Calling start while running drops the pending timeout and restarts the full delay from now.
     */
    public void start() {
        synchronized (this) {
            _deps.handler.removeCallbacks(_timeout);
            _startedAt = SystemClock.elapsedRealtime();
            _deps.lifecycle.addListener(this);
            _deps.handler.postDelayed(_timeout, _delay);
        }
    }
}
