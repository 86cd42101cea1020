/*
 * Callbacks for when the device's network connection comes and goes.
 */
package by.pellevan.med.plugins;

public interface PluginConnectivity {
    interface Listener {
        void onConnected();

        void onDisconnected();
    }
}
