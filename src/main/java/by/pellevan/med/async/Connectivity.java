/*
 * Tracks whether the device has a network connection and fans out connect and disconnect events.
 * Before init, a NotConnected placeholder reports offline. init builds a NetworkStateReceiver,
 * registers it for connectivity broadcasts and swaps it in as the source of isConnected. The
 * receiver's changes are posted to MedHandler, where handleConnected and handleDisconnected notify
 * a snapshot of the listeners and, on connect, drain the runnables queued by runWhenConnected.
 * Each callback's exception is logged through ServerLog and does not stop the callbacks after it.
 */
package by.pellevan.med.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.plugins.PluginConnectivity;

import java.util.ArrayList;

public final class Connectivity implements PluginConnectivity {
    private final ArrayList<Listener> _listeners = new ArrayList<Listener>();
    /**
     * Volatile so that isConnected on any thread sees the swap init makes from the placeholder to
     * the receiver.
     */
    private volatile IsConnected _connectivity = new NotConnected();
    /**
     * One-shot runnables waiting for a connection; each connected event takes the whole list and
     * installs a fresh empty one, so every queued runnable runs at most once.
     */
    private ArrayList<Runnable> _connectedRunnables = new ArrayList<Runnable>();
    private final ServerLog _serverLog;
    private final MedHandler _handler;

    public Connectivity(final MedHandler handler, final ServerLog serverLog) {
        _serverLog = serverLog;
        _handler = handler;
    }

    /**
     * Listeners are copied under the lock so a callback may add or remove listeners without
     * disturbing this loop; all listeners run before any queued runnable.
     */
    private void handleConnected() {
        final ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<>(_listeners);
        }
        final ArrayList<Runnable> connectedRunnables;
        if (!_connectedRunnables.isEmpty()) {
            connectedRunnables = _connectedRunnables;
            _connectedRunnables = new ArrayList<>();
        } else {
            connectedRunnables = null;
        }
        for (final Listener listener : listeners) {
            try {
                listener.onConnected();
            } catch (Exception e) {
                _serverLog.logException(e, listener.getClass().getSimpleName());
            }
        }
        if (connectedRunnables != null) {
            for (Runnable runnable : connectedRunnables) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    _serverLog.logException(e, runnable.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Only listeners hear about disconnects; runnables queued by runWhenConnected stay queued for
     * the next connect.
     */
    private void handleDisconnected() {
        final ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<>(_listeners);
        }
        for (final Listener listener : listeners) {
            try {
                listener.onDisconnected();
            } catch (Exception e) {
                _serverLog.logException(e, listener.getClass().getSimpleName());
            }
        }
    }

    /**
     * Duplicates are rejected by equals, so adding the same listener twice still gives one
     * callback per event.
     */
    public void addListener(final Listener listener) {
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    public void forget(final Runnable runnable) {
        _connectedRunnables.remove(runnable);
    }

    public void init(final Context context) {
        // Receiver callbacks only post to the handler, so the listener and runnable work runs on
        // the handler's thread rather than inside the broadcast delivery.
        final NetworkStateReceiver receiver = new NetworkStateReceiver(context, new Listener() {
            @Override
            public void onConnected() {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Connectivity.this.handleConnected();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Connectivity.this.handleDisconnected();
                    }
                });
            }
        });
        // If registration throws, no broadcasts will arrive, so the receiver is forced online.
        // That posts a connected event through the handler when it was offline.
        final boolean wasConnected = receiver.isConnected();
        try {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            receiver.forceOnline();
            _serverLog.logException(e, "Connectivity.<init>");
        } finally {
            // The receiver replaces NotConnected even when registration failed. If it already
            // reported connected, pending work runs here without waiting for a broadcast.
            _connectivity = receiver;
            // Called directly instead of posted, so in this case the first connected handling runs
            // on the thread that called init.
            if (wasConnected) {
                handleConnected();
            }
        }
    }

    public boolean isConnected() {
        return _connectivity.isConnected();
    }

    public void removeListener(Listener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    /**
     * Runs inline on the caller's thread when already online; otherwise queues the runnable once
     * (by equals) to run on the handler at the next connected event.
     */
    public void runWhenConnected(final Runnable runnable) {
        if (isConnected()) {
            runnable.run();
        } else if (!_connectedRunnables.contains(runnable)) {
            _connectedRunnables.add(runnable);
        }
    }

    private interface IsConnected {
        boolean isConnected();
    }

    private static class NetworkStateReceiver extends BroadcastReceiver implements IsConnected {
        private final ConnectivityManager _manager;
        private final Listener _listener;
        /**
         * Volatile because onReceive writes it while isConnected may be read from other threads.
         */
        private volatile boolean _isConnected;

        public NetworkStateReceiver(Context context, Listener listener) {
            _manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            _listener = listener;
            checkState();
        }

        /**
         * Returns whether the state changed, so onReceive notifies only on transitions: offline
         * followed by a connected active network gives true, and a second connected broadcast
         * gives false. In test always-online mode it returns true every time, so each broadcast
         * reports connected again.
         */
        private boolean checkState() {
            if (Mode.testAlwaysOnline()) {
                _isConnected = true;
                return true;
            }

            final boolean wasConnected = _isConnected;
            final NetworkInfo networkInfo = _manager.getActiveNetworkInfo();
            _isConnected = networkInfo != null && networkInfo.isConnected();

            return wasConnected != _isConnected;
        }

        /**
         * Notifies only on an offline-to-online change, matching the transition rule of
         * checkState.
         */
        private void forceOnline() {
            if (!_isConnected) {
                _isConnected = true;
                notifyState();
            }
        }

        private void notifyState() {
            if (_listener == null) {
                return;
            }

            if (_isConnected) {
                _listener.onConnected();
            } else {
                _listener.onDisconnected();
            }
        }

        @Override
        public boolean isConnected() {
            return _isConnected;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored and leave the stored state as it was.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            if (checkState()) {
                notifyState();
            }
        }
    }

    private static class NotConnected implements IsConnected {
        @Override
        public boolean isConnected() {
            return false;
        }
    }
}
