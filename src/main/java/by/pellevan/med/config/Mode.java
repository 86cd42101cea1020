package by.pellevan.med.config;

/**
 * Switches for development and tests, read from the Java system properties saymed.*; none is set
 * in a production app.
 */
public final class Mode {
    public static boolean isStartLogEnabled() {
        return Boolean.getBoolean("saymed.startLog");
    }

    /**
     * Connectivity counts as connected whatever the device reports.
     */
    public static boolean testAlwaysOnline() {
        return Boolean.getBoolean("saymed.testAlwaysOnline");
    }

    /**
     * Null when not set, so the server's answer stands.
     */
    public static Boolean forceGdprApplicable() {
        final String value = System.getProperty("saymed.forceGdprApplicable");
        return value == null ? null : Boolean.valueOf(value);
    }

    public static boolean useDevServer() {
        return Boolean.getBoolean("saymed.useDevServer");
    }

    public static String getTestCountry() {
        return System.getProperty("saymed.testCountry");
    }

    /**
     * saymed.server replaces the address that MasterServer names, for both backends.
     */
    public static String getServerAddress(String namedAddress) {
        return System.getProperty("saymed.server", namedAddress);
    }
}
