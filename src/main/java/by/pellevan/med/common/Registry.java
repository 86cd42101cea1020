/*
 * Builds the SDK's object graph on construction, in dependency order: each part receives the
 * handler, log or config made before it. ServerFacade, InitManager and RtbManager receive this
 * partly built Registry, so their constructors see only the fields assigned before them.
 */
package by.pellevan.med.common;

import android.os.Looper;

import by.pellevan.med.async.Connectivity;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.config.ConfigManager;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.privacy.Privacy;
import by.pellevan.med.rtb.RtbManager;

/**
 * The SDK's parts, made once and wired together here. Each is initialized later, by the manager's
 * init.
 */
public final class Registry {
    public final MedHandler handler;
    public final ServerLog serverLog;
    public final ActLifecycle lifecycle;
    public final Connectivity connectivity;
    public final ConfigManager config;
    public final PluginDeps pluginDeps;
    public final ServerFacade server;
    public final Privacy privacy;
    public final InitManager initManager;
    public final RtbManager rtbManager;

    public Registry(ContextReference contextReference, RequestDataSource clientData) {
        // The handler and the server log both run on the main looper, so promise steps and timers
        // run on the UI thread.
        handler = new MedHandler(Looper.getMainLooper());
        serverLog = new ServerLog(Looper.getMainLooper());
        lifecycle = new ActLifecycle(contextReference);
        lifecycle.addListener(serverLog);
        connectivity = new Connectivity(handler, serverLog);
        config = new ConfigManager(serverLog);
        pluginDeps = new PluginDeps(handler, lifecycle, contextReference, serverLog, config);
        server = new ServerFacade(this, clientData);
        // The log gets the facade only afterwards, because the log is created before the facade it
        // reports through.
        serverLog.setServerFacade(server);
        privacy = new Privacy(contextReference, serverLog, server);
        initManager = new InitManager(this);
        rtbManager = new RtbManager(this);
    }
}
