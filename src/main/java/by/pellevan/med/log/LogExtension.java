/*
 * Passes impression events to each LogPlugin added through addLogPlugin. Rewarded-type ads count
 * an impression when the reward is granted, and every other ad type counts it when the show
 * starts.
 */
package by.pellevan.med.log;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogPlugin;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.ArrayList;

public final class LogExtension extends WaterfallBus.Listener {
    private final ArrayList<LogPlugin> _plugins = new ArrayList<LogPlugin>();

    private void logImpression(final LineItem lineItem) {
        final ArrayList<LogPlugin> plugins;
        synchronized(_plugins) {
            // Copies the list under the lock, so plugins are called without holding it and new
            // plugins can be added during the loop.
            plugins = new ArrayList<LogPlugin>(_plugins);
        }
        for (LogPlugin plugin: plugins) {
            plugin.logImpression(lineItem);
        }
    }

    public void addLogPlugin(final LogPlugin plugin) {
        synchronized(_plugins){
            // Duplicate adds are ignored, so a plugin is called once per impression.
            if (!_plugins.contains(plugin)) {
                _plugins.add(plugin);
            }
        }
    }

    @Override
    public void onRewarded(final LineItem lineitem) {
        if (lineitem.getAdType() == AdType.Rewarded) {
            logImpression(lineitem);
        }
    }

    @Override
    public void onShowStarted(final LineItem lineitem) {
        if (lineitem.getAdType() != AdType.Rewarded) {
            logImpression(lineitem);
        }
    }
}
