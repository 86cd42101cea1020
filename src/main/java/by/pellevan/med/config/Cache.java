package by.pellevan.med.config;

public final class Cache {
    /**
     * True when the number has no fractional part, so it can be stored as a long.
     */
    public static boolean isIntegral(Number number) {
        final double value = number.doubleValue();
        return !Double.isInfinite(value) && value == Math.rint(value);
    }
}
