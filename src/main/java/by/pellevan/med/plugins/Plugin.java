package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

/**
 * One ad network's adapters. Plugins are found with ServiceLoader, so a network is added by
 * linking its plugin and naming it in META-INF/services/by.pellevan.med.plugins.Plugin.
 */
public abstract class Plugin {
    public abstract PluginNetwork getNetwork();

    public abstract int getVersion();

    /**
     * Null when the network needs no initialization.
     */
    public InitAdapter createInitAdapter(PluginDeps deps) {
        return null;
    }

    /**
     * Null when the network takes no part in RTB.
     */
    public RtbAdapter createRtbAdapter(PluginDeps deps) {
        return null;
    }

    public abstract AdAdapter createAdAdapter(LineItem lineItem, PluginDeps deps);
}
