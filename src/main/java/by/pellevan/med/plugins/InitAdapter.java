package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.Registry;

import java.util.ArrayList;

/**
 * Initializes one network's SDK; InitManager decides when.
 */
public abstract class InitAdapter {
    public interface Listener {
        void onError(InitAdapter adapter);

        void onInitialized(InitAdapter adapter);
    }

    public static ArrayList<InitAdapter> getList(Registry registry) {
        final ArrayList<InitAdapter> adapters = new ArrayList<InitAdapter>();
        for (Plugin plugin : PluginReg.getPlugins()) {
            final InitAdapter adapter = plugin.createInitAdapter(registry.pluginDeps);
            if (adapter != null) {
                adapters.add(adapter);
            }
        }
        return adapters;
    }

    public abstract PluginNetwork getPluginNetwork();

    /**
     * True when init needs the network's config from the server's hello.
     */
    public abstract boolean needsConfiguration();

    /**
     * True when init waits for SayMed.start().
     */
    public abstract boolean needsAppStarted();

    public abstract void init(Listener listener);
}
