/*
 * Adapters use these overloads to tag an error, event or exception with a line item, a network or
 * neither. Errors carry an int code, and the overloads that take a Throwable also name the method
 * that caught it.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

/**
 * The log that network adapters write to; ServerLog reports it to the server.
 */
public interface PluginLog {
    void logError(int error, String message);

    void logError(int error, String message, Throwable e, String method);

    void logError(LineItem lineItem, int error, String message);

    void logError(PluginNetwork network, int error, String message);

    void logError(PluginNetwork network, int error, String message, Throwable e, String method);

    void logEvent(LineItem lineItem, String message);

    void logEvent(PluginNetwork network, String message);

    void logEvent(String message);

    void logException(int error, Throwable e, String method);

    void logException(LineItem lineItem, Throwable e, String method);

    void logException(PluginNetwork network, Throwable e, String method);

    void logException(Throwable e, String method);
}
