package by.pellevan.med;

/**
 * The value is what goes to and comes from the server as "gdprConsent".
 */
public enum UserGdprConsent {
    Unknown(0),
    Granted(1),
    Revoked(2);

    private final int _value;

    UserGdprConsent(int value) {
        _value = value;
    }

    /**
     * An unknown value gives Unknown.
     */
    public static UserGdprConsent valueOf(int value) {
        for (UserGdprConsent consent : values()) {
            if (consent._value == value) {
                return consent;
            }
        }
        return Unknown;
    }

    public int getValue() {
        return _value;
    }
}
