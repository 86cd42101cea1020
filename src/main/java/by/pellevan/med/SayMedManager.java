/*
 * Coordinates the ad SDK's lifetime as a one-way state machine: None, FetchingConfigOrCache,
 * FetchingConfig, Configured, FetchingWaterfall and Started. init and start move it forward, and
 * each later step is triggered by an async server fetch finishing. Client calls arrive on the
 * single shared instance and are forwarded to the current StateHandler. A handler either acts at
 * once, rejects the call, or parks a Runnable in _delays to replay when a later state is entered.
 * The registry, waterfalls and per-format lifecycles are built once in field initializers. They
 * are shared by every state, while the activity, app context and config are filled in by init.
 */
package by.pellevan.med;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.BannerLifecycle;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.InterstitialLifecycle;
import by.pellevan.med.common.PlacementLifecycle;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RewardedLifecycle;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.common.SuspiciousNetworkGuard;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.LineItemReporter;
import by.pellevan.med.log.LogExtension;
import by.pellevan.med.log.Session;
import by.pellevan.med.mediation.BannerWaterfall;
import by.pellevan.med.mediation.InterstitialWaterfall;
import by.pellevan.med.mediation.RewardedWaterfall;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.PlayerRequest;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.privacy.Device;
import by.pellevan.med.privacy.Privacy;
import by.pellevan.med.view.Screen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reached only through getInstance, because the constructor is private.
 */
final
class SayMedManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile SayMedManager _instance;

    /**
     * Held weakly so the manager does not keep a destroyed Activity alive; it is replaced on every
     * init call, even one the state rejects.
     */
    private volatile WeakReference<Activity> _activity;
    private volatile Context _appContext;
    private SayMedConfig _sdkConfig;

    /**
     * Exposes the activity and app context to the registry's components; both getters return null
     * until init has run.
     */
    private final ContextReference _contextReference = new ContextReference() {
        @Override
        public WeakReference<Activity> getWeakActivity() {
            return _activity;
        }

        @Override
        public Activity getActivity() {
            // Reads the volatile field once, so a concurrent init cannot swap the reference
            // between the null check and get().
            WeakReference<Activity> reference = _activity;
            return reference == null ? null : reference.get();
        }

        @Override
        public Context getAppContext() {
            return _appContext;
        }
    };
    /**
     * Supplies per-request client data to the server layer; it reads _sdkConfig and _registry
     * lazily, so nothing here is touched before a request is built.
     */
    private final RequestDataSource _clientData = new RequestDataSource() {
        @Override
        public String getAppKey() {
            // Null until NoneState.init has stored the config.
            return _sdkConfig == null ? null : _sdkConfig.getAppId();
        }

        @Override
        public PlayerRequest getPlayer() {
            Privacy privacy = _registry.privacy;
            Activity activity = _contextReference.getActivity();
            Locale locale = Locale.getDefault();
            PlayerRequest.Screen screen = null;

            // Screen data is sent only while a live activity is reachable; otherwise the request
            // carries a null screen.
            if (activity != null) {
                final DisplayMetrics metrics = Screen.getMetrics(activity);
                screen = new PlayerRequest.Screen(
                        metrics.widthPixels,
                        metrics.heightPixels,
                        metrics.xdpi,
                        metrics.ydpi
                );
            }

            // The locale is joined as language, underscore, country, so language "en" and country
            // "US" give "en_US".
            return new PlayerRequest(
                    privacy.getIdfa(),
                    privacy.getIdfv(),
                    privacy.getCurrentGdprConsent(),
                    privacy.getCurrentGdprConsentTimestamp(),
                    Device.getOsVersion(),
                    Device.getDeviceModel(),
                    Session.getSessionId(),
                    locale.getLanguage() + "_" + locale.getCountry(),
                    screen
            );
        }
    };

    /**
     * Runs after every field initializer, so the bus, log extension and reporter it wires up
     * already exist; entering NoneState does nothing.
     */
    private SayMedManager() {
        installWaterfallBus();
        _stateHandler.enter();
    }

    /**
     * Exits the old handler, enters the new one, then replays any operations that were delayed
     * until the new state.
     */
    private void become(StateHandler newStateHandler) {
        if (Mode.isStartLogEnabled()) {
            _registry.serverLog.logEvent("SayMed sdk becomes " + newStateHandler.getState().toString());
        }

        StateHandler oldStateHandler = _stateHandler;
        State newState = newStateHandler.getState();
        State oldState = oldStateHandler.getState();

        // Only a step to the next state is allowed, or skipping the server fetch when the cache was fresh
        if (newState.compareTo(oldState) != 1
                && !(oldState == State.FetchingConfigOrCache && newState == State.Configured)) {
            throw new IllegalStateException(
                    String.format("Can't become %s from %s", newState.toString(), oldState.toString())
            );
        }

        // Exit runs before the field is swapped and enter after it, so a handler's enter already
        // sees itself as current.
        oldStateHandler.exit();
        _stateHandler = newStateHandler;
        _stateHandler.enter();

        // If enter switched state before returning, the delayed ops below would run against the
        // wrong state, so a handler whose enter calls become synchronously is rejected here.
        if (_stateHandler != newStateHandler) {
            throw new IllegalStateException("Can't change state right on enter");
        }

        ArrayList<Runnable> ops = _delays.get(newState);
        // Removed before running, so these ops fire once per entry and a re-delay to the same
        // state starts a fresh list.
        _delays.remove(newState);

        if (ops == null || ops.isEmpty()) return;

        // An empty queue means this is the outermost become. The loop re-reads size on each pass,
        // so ops added by a nested become inside an op also run here, in order, before the queue
        // is cleared.
        if (_opQueue.isEmpty()) {
            _opQueue.addAll(ops);
            for (int i = 0; i < _opQueue.size(); ++i) {
                _opQueue.get(i).run();
            }
            _opQueue.clear();
        } else {
            // A nested become only appends; the outer loop above will run these ops after the ones
            // already queued.
            _opQueue.addAll(ops);
        }
    }

    /**
     * Returns true and reports a caller error if either fullscreen format is already showing. For
     * example, showRewarded while an interstitial shows fails the rewarded request.
     */
    private boolean checkAlreadyShowing(PlacementLifecycle placementLifecycle) {
        for (PlacementLifecycle<?> fullscreenPlacement : getFullscreenPlacements()) {
            if (fullscreenPlacement.isShowing()) {
                final String message = String.format(Locale.ENGLISH,
                        "Client tries to show `%s` while showing of `%s` is in progress. Last show was called %d ms ago. Ignoring it. Please, check code for button double clicks.",
                        placementLifecycle.getAdType().toString(),
                        fullscreenPlacement.getAdType().toString(),
                        fullscreenPlacement.getMsSinceLastShow());
                _registry.serverLog.logError(ErrorCodes.CALLER_ERROR, message);
                // When the same format is asked to show twice, no show-failed is fired, so the ad
                // in progress keeps its own callbacks.
                if (placementLifecycle != fullscreenPlacement) {
                    placementLifecycle.fireShowFailed(message);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Warns only in the local console, unlike logInvalidState, which reports to the server log.
     */
    private static void consoleLogInvalidState(String method, State state) {
        final String message = String.format("Can't call method '%s' in %s state", method, state.toString());
        ConsoleLog.log(LogLevel.Warning, message);
    }

    /**
     * Ops are stored per target state and run in insertion order when that state is entered.
     * Duplicates are kept, so two fetchBanner calls before Started replay two fetches.
     */
    private void delayTo(State newState, Runnable delayedOp) {
        // None is the first enum value and become never enters it, so an op parked there would
        // never run.
        if (newState == State.None) {
            throw new IllegalStateException("Delayed state can't be none");
        }
        ArrayList<Runnable> ops = _delays.get(newState);
        if (ops == null) {
            ops = new ArrayList<>();
            _delays.put(newState, ops);
        }
        ops.add(delayedOp);
    }

    /**
     * Both fullscreen formats, which the already-showing checks scan together.
     */
    private List<PlacementLifecycle<?>> getFullscreenPlacements() {
        return Arrays.asList(_interstitialLifecycle, _rewardedLifecycle);
    }

    static
    SayMedManager getInstance() {
        if (_instance == null) {
            synchronized (SayMedManager.class) {
                if (_instance == null) {
                    _instance = new SayMedManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Registers the line-item reporter, log extension and server log as listeners on the waterfall
     * bus.
     */
    private void installWaterfallBus() {
        _waterfallBus.addListener(0, _lineItemReporter);
        _waterfallBus.addListener(0, _logExtension);
        _waterfallBus.addListener(0, _registry.serverLog);
    }

    private boolean isShowingAd() {
        for (PlacementLifecycle<?> placementLifecycle : getFullscreenPlacements()) {
            if (placementLifecycle.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private void logInvalidState(String method, State state) {
        final String message = String.format("Can't call method '%s' in %s state",
                method, state.toString());
        _registry.serverLog.logError(ErrorCodes.ILLEGAL_STATE, message);
    }

    /**
     * Each op field is a reusable Runnable that re-dispatches to whatever handler is current when
     * it runs, not the one that queued it.
     */
    private final Runnable _startOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.start();
        }
    };

    // Banner

    private final Runnable _fetchBannerOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchBanner();
        }
    };

    // Interstitial

    private final Runnable _fetchInterstitialOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchInterstitial();
        }
    };

    // Rewarded

    private final Runnable _fetchRewardedOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchRewarded();
        }
    };

    /**
     * Re-dispatched after delay; by then the current handler applies the consent directly.
     */
    private final Runnable _grantGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.grantGdprConsent();
        }
    };

    private final Runnable _revokeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.revokeGdprConsent();
        }
    };

    /**
     * Target state mapped to the operations to replay on entering it; only written and drained by
     * delayTo and become.
     */
    private final HashMap<State, ArrayList<Runnable>> _delays = new HashMap<>();
    /**
     * Shared by nested become calls so delayed ops run one after another rather than recursively.
     */
    private final ArrayList<Runnable> _opQueue = new ArrayList<>();
    /**
     * Volatile because public calls read it to dispatch; it starts in NoneState and only moves
     * forward through become.
     */
    private volatile StateHandler _stateHandler = new NoneState();
    private final LogExtension _logExtension = new LogExtension();
    /**
     * Field order matters: the registry must exist before the bus, waterfalls, guard and
     * lifecycles that take it or its handler and log.
     */
    private final Registry _registry = new Registry(_contextReference, _clientData);
    private final WaterfallBus _waterfallBus = new WaterfallBus(_registry.handler, _registry.serverLog);
    private final InterstitialWaterfall _interstitialWaterfall = new InterstitialWaterfall(_waterfallBus, _registry);
    private final RewardedWaterfall _rewardedWaterfall = new RewardedWaterfall(_waterfallBus, _registry);
    private final BannerWaterfall _bannerWaterfall = new BannerWaterfall(_waterfallBus, _registry);
    private final LineItemReporter _lineItemReporter = new LineItemReporter(_registry);
    private final SuspiciousNetworkGuard _suspiciousNetworkGuard = new SuspiciousNetworkGuard(_registry.serverLog);
    private final BannerLifecycle _bannerLifecycle = new BannerLifecycle(_bannerWaterfall, _registry);
    private final InterstitialLifecycle _interstitialLifecycle = new InterstitialLifecycle(_interstitialWaterfall, _registry);
    private final RewardedLifecycle _rewardedLifecycle = new RewardedLifecycle(_rewardedWaterfall, _registry);

    /**
     * For states entered after start succeeded; fetch and show behaviour still comes from
     * NotStartedState.
     */
    private
    abstract
    class AfterConfiguredState extends NotStartedState {
        @Override
        public
        void start() {
            consoleLogInvalidState("start", getState());
        }
    }

    private
    class ConfiguredState extends NotStartedState {
        /**
         * Reached either directly or by the start op delayed from an earlier state, which runs as
         * this state is entered.
         */
        @Override
        public
        void start() {
            _registry.initManager.start();
            // Called inside ConfiguredState, so the next step is ordinal +1 and passes become's
            // check.
            become(new FetchingWaterfall());
        }

        @Override
        public
        void enter() {
        }

        @Override
        public
        void exit() {
        }

        @Override
        public
        State getState() {
            return State.Configured;
        }
    }

    private
    class FetchingConfigOrCacheState extends NotStartedState {
        @Override
        public
        void enter() {
            // The callback moves on once the initial fetch completes. A Cache result still
            // proceeds to a server fetch through FetchingConfigState, and any other result goes
            // straight to Configured.
            _registry.server.fetchInitialConfigs()
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public
                        Result<Void> map(ServerFacade.FetchResult fetchResult) {
                            become(fetchResult == ServerFacade.FetchResult.Cache ? new FetchingConfigState() : new ConfiguredState());
                            return result();
                        }
                    });
        }

        @Override
        public
        void exit() {
        }

        @Override
        public
        State getState() {
            return State.FetchingConfigOrCache;
        }
    }

    private
    class FetchingConfigState extends NotStartedState {
        @Override
        public
        void enter() {
            // The fetch result is ignored; whatever the outcome, the SDK becomes configured.
            _registry.server.fetchServerConfigs()
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public
                        Result<Void> map(ServerFacade.FetchResult fetchResult) {
                            become(new ConfiguredState());
                            return result();
                        }
                    });
        }

        @Override
        public
        void exit() {
        }

        @Override
        public
        State getState() {
            return State.FetchingConfig;
        }
    }

    private
    class FetchingWaterfall extends AfterConfiguredState {
        @Override
        public
        void enter() {
            // Uses the config stored by init; any result leads to Started, which replays fetches
            // queued before it.
            _registry.server.fetchWaterfalls(_sdkConfig)
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public
                        Result<Void> map(ServerFacade.FetchResult fetchResult) {
                            become(new StartedState());
                            return result();
                        }
                    });
        }

        @Override
        public
        void exit() {
        }

        @Override
        public
        State getState() {
            return State.FetchingWaterfall;
        }
    }

    /**
     * Shared defaults for every state before Started. Fetches wait for Started and start waits for
     * Configured. Consent changes apply at once, and shows fail immediately.
     */
    private abstract class NotStartedState implements StateHandler {

        @Override
        public
        boolean canShowInterstitial() {
            return false;
        }

        @Override
        public
        boolean canShowRewarded() {
            return false;
        }

        @Override
        public
        void fetchBanner() {
            delayTo(State.Started, _fetchBannerOp);
        }

        @Override
        public
        void fetchInterstitial() {
            delayTo(State.Started, _fetchInterstitialOp);
        }

        @Override
        public
        void fetchRewarded() {
            delayTo(State.Started, _fetchRewardedOp);
        }

        @Override
        public
        void grantGdprConsent() {
            _registry.privacy.grantGdprConsent();
        }

        @Override
        public
        void init(SayMedConfig sdkConfig, Activity activity) {
            consoleLogInvalidState("init", getState());
        }

        @Override
        public
        void revokeGdprConsent() {
            _registry.privacy.revokeGdprConsent();
        }

        @Override
        public
        void showInterstitial() {
            // Reported to the server log and to the client's listener, so a show before Started
            // never leaves the caller waiting.
            logInvalidState("showInterstitial", getState());
            _interstitialLifecycle.fireShowFailed(
                    String.format("Failed to show interstitial in %s state", getState().toString()));
        }

        @Override
        public
        void showRewarded() {
            logInvalidState("showRewarded", getState());
            _rewardedLifecycle.fireShowFailed(
                    String.format("Failed to show rewarded in %s state", getState().toString()));
        }

        @Override
        public
        void start() {
            delayTo(State.Configured, _startOp);
        }
    }

    /**
     * The only state that accepts init; consent changes are parked until init has set up privacy.
     */
    private
    class NoneState extends NotStartedState {
        @Override
        public
        void enter() {
        }

        @Override
        public
        void exit() {
        }

        @Override
        public
        State getState() {
            return State.None;
        }

        @Override
        public
        void grantGdprConsent() {
            // Replayed on entering FetchingConfigOrCache, which happens at the end of init, after
            // privacy.init.
            delayTo(State.FetchingConfigOrCache, _grantGdprConsentOp);
        }

        @Override
        public
        void init(SayMedConfig sdkConfig, Activity activity) {
            // Stored before anything below runs, because the registry and _clientData read the
            // config and app context.
            _sdkConfig = sdkConfig;
            _appContext = activity.getApplicationContext();

            // Only formats with a configured id are installed; the others stay uninstalled.
            if (_sdkConfig.getInterstitialId() != null) {
                _interstitialLifecycle.install(_sdkConfig.getInterstitialId(), _waterfallBus, _suspiciousNetworkGuard);
            }
            if (_sdkConfig.getRewardedId() != null) {
                _rewardedLifecycle.install(_sdkConfig.getRewardedId(), _waterfallBus, _suspiciousNetworkGuard);
            }
            if (_sdkConfig.getBannerId() != null) {
                _bannerLifecycle.install(_sdkConfig.getBannerId(), _waterfallBus, _suspiciousNetworkGuard);
            }

            _registry.connectivity.init(_appContext);
            _registry.config.init(_appContext, sdkConfig);
            _registry.privacy.init(sdkConfig);
            _registry.server.init();
            _registry.initManager.init();

            _registry.rtbManager.init(_waterfallBus);

            _registry.serverLog.init();

            // Last, so the server and privacy are initialised before the config fetch starts in
            // the new state's enter.
            become(new FetchingConfigOrCacheState());
        }

        @Override
        public
        void revokeGdprConsent() {
            delayTo(State.FetchingConfigOrCache, _revokeGdprConsentOp);
        }
    }

    /**
     * Fully running state: fetches and shows go straight to the lifecycles.
     */
    private
    class StartedState implements StateHandler {
        @Override
        public
        boolean canShowInterstitial() {
            // Neither format may be shown while any fullscreen ad is on screen.
            if (isShowingAd()) {
                return false;
            }
            return _interstitialLifecycle.canShowAd();
        }

        @Override
        public
        boolean canShowRewarded() {
            if (isShowingAd()) {
                return false;
            }
            return _rewardedLifecycle.canShowAd();
        }

        @Override
        public
        void enter() {
        }

        @Override
        public
        void exit() {
        }

        @Override
        public
        void fetchBanner() {
            _bannerLifecycle.fetch();
        }

        @Override
        public
        void fetchInterstitial() {
            _interstitialLifecycle.fetch();
        }

        @Override
        public
        void fetchRewarded() {
            _rewardedLifecycle.fetch();
        }

        @Override
        public
        State getState() {
            return State.Started;
        }

        @Override
        public
        void grantGdprConsent() {
            _registry.privacy.grantGdprConsent();
        }

        @Override
        public
        void init(SayMedConfig sdkConfig, Activity activity) {
            consoleLogInvalidState("init", getState());
        }

        @Override
        public
        void revokeGdprConsent() {
            _registry.privacy.revokeGdprConsent();
        }

        @Override
        public
        void showInterstitial() {
            // Blocks a second show while any fullscreen ad is still showing.
            if (checkAlreadyShowing(_interstitialLifecycle)) {
                return;
            }
            _interstitialLifecycle.show();
        }

        @Override
        public
        void showRewarded() {
            if (checkAlreadyShowing(_rewardedLifecycle)) {
                return;
            }
            _rewardedLifecycle.show();
        }

        @Override
        public
        void start() {
            consoleLogInvalidState("start", getState());
        }
    }

    /**
     * Declaration order defines the ordinals that become compares, so reordering these values
     * changes which transitions are legal.
     */
    private
    enum State {
        None,
        FetchingConfigOrCache,
        FetchingConfig,
        Configured,
        FetchingWaterfall,
        Started
    }

    /**
     * One implementation per state. enter and exit are called only by become, and enter must not
     * change state itself.
     */
    private
    interface StateHandler {
        boolean canShowInterstitial();

        boolean canShowRewarded();

        void enter();

        void exit();

        void fetchBanner();

        void fetchInterstitial();

        void fetchRewarded();

        State getState();

        void grantGdprConsent();

        void init(SayMedConfig sdkConfig, Activity activity);

        void revokeGdprConsent();

        void showInterstitial();

        void showRewarded();

        void start();
    }

    /**
     * This and the listener, banner, pause and resume methods bypass the state handler and act in
     * any state.
     */
    UserGdprConsent getCurrentGdprConsent() {
        return _registry.privacy.getCurrentGdprConsent();
    }

    Boolean isGdprApplicable() {
        return _registry.privacy.isGdprApplicable();
    }

    void addBannerListener(BannerListener listener) {
        _bannerLifecycle.addListener(listener);
    }

    void addInterstitialListener(InterstitialListener listener) {
        _interstitialLifecycle.addListener(listener);
    }

    void addLogPlugin(LogPlugin logPlugin) {
        _logExtension.addLogPlugin(logPlugin);
    }

    void addRewardedListener(RewardedListener listener) {
        _rewardedLifecycle.addListener(listener);
    }

    void stopInterstitialFetching() {
        _interstitialLifecycle.stopFetching();
    }

    boolean canShowInterstitial() {
        return _stateHandler.canShowInterstitial();
    }

    boolean canShowRewarded() {
        return _stateHandler.canShowRewarded();
    }

    void fetchBanner() {
        _stateHandler.fetchBanner();
    }

    void fetchInterstitial() {
        _stateHandler.fetchInterstitial();
    }

    void fetchRewarded() {
        _stateHandler.fetchRewarded();
    }

    void grantGdprConsent() {
        _stateHandler.grantGdprConsent();
    }

    void hideBanner() {
        _bannerLifecycle.hide();
    }

    /**
     * The activity and log level are set before dispatch, so even a repeated init that the current
     * state rejects replaces them.
     */
    void init(SayMedConfig builtConfig, Activity activity) {
        _activity = new WeakReference<Activity>(activity);
        ConsoleLog.setLogLevel(builtConfig.getLogLevel());
        _stateHandler.init(builtConfig, activity);
    }

    void onPause() {
        _registry.lifecycle.onPause();
    }

    void onResume() {
        _registry.lifecycle.onResume();
    }

    Registry getRegistry() {
        return _registry;
    }

    void revokeGdprConsent() {
        _stateHandler.revokeGdprConsent();
    }

    void showBanner(BannerPosition position) {
        _bannerLifecycle.show(position);
    }

    void showInterstitial() {
        _stateHandler.showInterstitial();
    }

    void showRewarded() {
        _stateHandler.showRewarded();
    }

    /**
     * Before init this parks the start op until Configured; after Configured it is only logged as
     * invalid.
     */
    void start() {
        _stateHandler.start();
    }
}
