/*
 * Initializes the plugin network adapters returned by InitAdapter.getList and reports when each
 * one finishes. An adapter is queued once its conditions hold: the app has started if it needs
 * that, and its configuration is present if it needs that. init queues the adapters needing
 * neither, start and onConfigUpdated add the rest, and continueInit posts each queued adapter's
 * init to the handler. Adapter reports update a per-network state map and release callers waiting
 * in runWhenInitFinished. init must run first, since it loads the adapter list that the later
 * passes walk.
 */
package by.pellevan.med.common;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public final class InitManager {
    private final Registry _reg;

    private ArrayList<InitAdapter> _adapters;
    private final ArrayList<InitAdapter> _queue = new ArrayList<InitAdapter>();
    /**
     * Index of the first queued adapter not yet posted; since the queue only grows, each adapter's
     * init is posted once.
     */
    private int _nextAdapter = 0;
    private boolean _started = false;
    /**
     * Remembers that configuration arrived, so a later start can queue the adapters that waited
     * for both.
     */
    private boolean _configUpdated = false;

    private final HashMap<PluginNetwork, PluginState> _adapterStates = new HashMap<PluginNetwork, PluginState>();
    private final HashMap<PluginNetwork, ArrayList<InitCallable>> _waiters = new HashMap<PluginNetwork, ArrayList<InitCallable>>();

    InitManager(Registry reg) {
        _reg = reg;
    }

    public enum PluginState {Idle, Initing, Error, Initialized}

    /**
     * A repeated report of the same state is ignored; a switch between Error and Initialized is
     * recorded and released to whoever is waiting at that time.
     */
    private final InitAdapter.Listener _adapterListener = new InitAdapter.Listener() {
        @Override
        public void onError(final InitAdapter adapter) {
            if (getPluginState(adapter.getPluginNetwork()) == PluginState.Error) {
                return;
            }
            setState(adapter, PluginState.Error);
            pluginInitFinished(adapter, false);
        }

        @Override
        public void onInitialized(final InitAdapter adapter) {
            if (getPluginState(adapter.getPluginNetwork()) == PluginState.Initialized) {
                return;
            }
            setState(adapter, PluginState.Initialized);
            pluginInitFinished(adapter, true);
        }
    };

    private void continueInit() {
        while (_nextAdapter < _queue.size()) {
            final InitAdapter adapter = _queue.get(_nextAdapter);
            _reg.handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.init(_adapterListener);
                }
            });
            _nextAdapter++;
        }
    }

    /**
     * State turns Initing when queued, before init is posted, so waiters registered in between are
     * held rather than logged as idle.
     */
    private void enqueueAdapter(final InitAdapter adapter) {
        if (!_queue.contains(adapter)) {
            setState(adapter, PluginState.Initing);
            _queue.add(adapter);
        }
    }

    private void enqueueAdapters() {
        for (final InitAdapter adapter : _adapters) {
            // Queues every adapter whose conditions hold now; enqueueAdapter skips the ones
            // already queued.
            if (!needsWaitStart(adapter) && hasConfiguration(adapter)) {
                enqueueAdapter(adapter);
            }
        }
    }

    private void enqueueStaticAdapters() {
        for (final InitAdapter adapter : _adapters) {
            if (!needsWaitStart(adapter) && !adapter.needsConfiguration()) {
                enqueueAdapter(adapter);
            }
        }
    }

    private boolean hasConfiguration(final InitAdapter adapter) {
        return !adapter.needsConfiguration() ||
                _reg.config.hasInitConfig(adapter.getPluginNetwork());
    }

    private boolean needsWaitStart(final InitAdapter adapter) {
        return !_started && adapter.needsAppStarted();
    }

    /**
     * Waiters are removed before being called, so a waiter that registers again sees the final
     * state and is called at once.
     */
    private void pluginInitFinished(final InitAdapter adapter, final boolean status) {
        final ArrayList<InitCallable> waiters = _waiters.get(adapter.getPluginNetwork());
        _waiters.remove(adapter.getPluginNetwork());
        if (waiters != null && !waiters.isEmpty()) {
            for (final InitCallable waiter : waiters) {
                try {
                    waiter.call(status);
                } catch (Exception e) {
                    _reg.serverLog.logException(e, waiter.getClass().getSimpleName());
                }
            }
        }

    }

    private void setState(final InitAdapter adapter, final PluginState state) {
        _adapterStates.put(adapter.getPluginNetwork(), state);
    }

    public void forget(final PluginNetwork pluginNetwork, final InitCallable forgetWhat) {
        final ArrayList<InitCallable> waiters = _waiters.get(pluginNetwork);
        if (waiters != null) {
            waiters.remove(forgetWhat);
        }
    }

    public PluginState getPluginState(final PluginNetwork pluginNetwork) {
        final PluginState pluginState = _adapterStates.get(pluginNetwork);
        if (pluginState != null) {
            return pluginState;
        } else {
            return PluginState.Idle;
        }
    }

    public void init() {
        _adapters = InitAdapter.getList(_reg);
        enqueueStaticAdapters();
        continueInit();
    }

    public void onConfigUpdated() {
        _configUpdated = true;
        enqueueAdapters();
        continueInit();
    }

    /**
     * A finished adapter calls back at once on the caller's thread; otherwise the callback is
     * held, once by equals, until the adapter reports.
     */
    public void runWhenInitFinished(final PluginNetwork pluginNetwork, final InitCallable onInited) {
        final PluginState pluginState = getPluginState(pluginNetwork);

        // Idle means the adapter was never enqueued. This is logged as an illegal state, yet the
        // waiter is still queued and runs only if the adapter later finishes.
        if (pluginState == PluginState.Idle) {
            _reg.serverLog.logError(pluginNetwork, ErrorCodes.ILLEGAL_STATE, String.format("InitManager.runWhenInitFinished(%s) is called with PluginState %s", pluginNetwork.toString(), pluginState.toString()));
        }

        if (pluginState == PluginState.Initialized) {
            onInited.call(true);
        } else if (pluginState == PluginState.Error) {
            onInited.call(false);
        } else {
            ArrayList<InitCallable> waiters = _waiters.get(pluginNetwork);
            if (waiters == null) {
                waiters = new ArrayList<InitCallable>();
                _waiters.put(pluginNetwork, waiters);
            }
            if (!waiters.contains(onInited)) {
                waiters.add(onInited);
            }
        }
    }

    /**
     * Its pass runs only once. Without a prior config update it queues nothing, so an adapter
     * needing app start but no configuration waits for the next onConfigUpdated.
     */
    public void start() {
        if (_started) {
            return;
        }
        _started = true;
        if (_configUpdated) {
            enqueueAdapters();
            continueInit();
        }
    }

    public interface InitCallable {
        void call(boolean status);
    }
}
