package by.pellevan.med;

/**
 * The value is what the server sends as a line item's "adType"; the MoPub name goes into
 * the MoPub JSON of nil items.
 */
public enum AdType {
    Banner(1, "Banner"),
    Interstitial(2, "Interstitial"),
    Rewarded(3, "Rewarded Video");

    private final int _value;
    private final String _moPubName;

    AdType(int value, String moPubName) {
        _value = value;
        _moPubName = moPubName;
    }

    /**
     * Returns null for an unknown value; LineItem.fromJsonUnsafe turns that into an exception.
     */
    public static AdType valueOf(int value) {
        for (AdType adType : values()) {
            if (adType._value == value) {
                return adType;
            }
        }
        return null;
    }

    public int getValue() {
        return _value;
    }

    public String toMoPubString() {
        return _moPubName;
    }
}
