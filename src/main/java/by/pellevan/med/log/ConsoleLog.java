package by.pellevan.med.log;

import android.util.Log;

import by.pellevan.med.LogLevel;

/**
 * Writes to android.util.Log under the SDK's tag, dropping what is below the level that init takes
 * from SayMedConfig.
 */
public final class ConsoleLog {
    private static final String TAG = "SayMed";

    private static volatile LogLevel _logLevel = LogLevel.Warning;

    public static void setLogLevel(LogLevel logLevel) {
        _logLevel = logLevel;
    }

    public static void log(LogLevel level, String message) {
        log(level, message, null);
    }

    /**
     * A null level (SayMedConfig keeps a null given to withLogLevel) logs nothing.
     */
    public static void log(LogLevel level, String message, Throwable t) {
        final LogLevel logLevel = _logLevel;
        if (logLevel == null || level.compareTo(logLevel) < 0) {
            return;
        }
        switch (level) {
            case Info:
                Log.i(TAG, message, t);
                break;
            case Warning:
                Log.w(TAG, message, t);
                break;
            default:
                Log.e(TAG, message, t);
                break;
        }
    }
}
