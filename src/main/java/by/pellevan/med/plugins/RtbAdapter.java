/*
 * Each linked plugin may offer an RTB adapter. getList builds them all with the shared plugin
 * dependencies and skips plugins that return null, and each adapter's future resolves with its
 * network's token.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;
import by.pellevan.med.common.Registry;

import java.util.ArrayList;

/**
 * Gives the token that the server's RTB auction bids with for one network.
 */
public abstract class RtbAdapter {
    public static ArrayList<RtbAdapter> getList(Registry registry) {
        final ArrayList<RtbAdapter> adapters = new ArrayList<RtbAdapter>();
        for (Plugin plugin : PluginReg.getPlugins()) {
            final RtbAdapter adapter = plugin.createRtbAdapter(registry.pluginDeps);
            if (adapter != null) {
                adapters.add(adapter);
            }
        }
        return adapters;
    }

    public abstract Future<RtbToken> getToken();

    public abstract PluginNetwork getNetwork();
}
