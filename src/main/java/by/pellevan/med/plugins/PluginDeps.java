/*
 * Bundles the handler, activity lifecycle, context reference, plugin log and config manager into
 * one object with final fields. Each Plugin's create methods receive it from Registry.pluginDeps.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.async.MedHandler;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.config.ConfigManager;

/**
 * What the SDK hands to network adapters.
 */
public final class PluginDeps {
    public final MedHandler handler;
    public final PluginActLifecycle lifecycle;
    public final ContextReference contextReference;
    public final PluginLog log;
    public final ConfigManager config;

    public PluginDeps(MedHandler handler, PluginActLifecycle lifecycle, ContextReference contextReference, PluginLog log, ConfigManager config) {
        this.handler = handler;
        this.lifecycle = lifecycle;
        this.contextReference = contextReference;
        this.log = log;
        this.config = config;
    }
}
