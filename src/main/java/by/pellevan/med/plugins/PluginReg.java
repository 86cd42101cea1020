/*
 * Keeps the linked plugins in a static list that is filled on first use and looks plugins up by
 * network; adapter lists and version lookups all read from it.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;

import java.util.ArrayList;
import java.util.ServiceLoader;

/**
 * The plugins linked into the app, loaded once with ServiceLoader.
 */
public final class PluginReg {
    private static ArrayList<Plugin> _plugins;

    /**
     * Synchronized so two threads can't both fill the list; each later call returns the same list.
     */
    static synchronized ArrayList<Plugin> getPlugins() {
        if (_plugins == null) {
            _plugins = new ArrayList<Plugin>();
            for (Plugin plugin : ServiceLoader.load(Plugin.class, Plugin.class.getClassLoader())) {
                _plugins.add(plugin);
            }
        }
        return _plugins;
    }

    /**
     * Null when no plugin of the network is linked.
     */
    public static Plugin getPlugin(PluginNetwork network) {
        for (Plugin plugin : getPlugins()) {
            if (plugin.getNetwork() == network) {
                return plugin;
            }
        }
        return null;
    }

    public static int getPluginVersion(PluginNetwork network) {
        final Plugin plugin = getPlugin(network);
        // 0 stands for a network with no linked plugin.
        return plugin == null ? 0 : plugin.getVersion();
    }
}
