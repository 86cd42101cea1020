package by.pellevan.med.config;

public final class Cache {
    /**
     * True when the number has no fractional part and is within a long's range, so it can be
     * stored as a long. A fraction, NaN, an infinity or a number too large changes in longValue.
     */
    public static boolean isIntegral(Number number) {
        return number.longValue() == number.doubleValue();
    }
}
