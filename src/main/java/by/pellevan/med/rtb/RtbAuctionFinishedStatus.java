package by.pellevan.med.rtb;

/**
 * The code is what app/rtb/notify sends as the auction's status.
 */
public enum RtbAuctionFinishedStatus {
    Completed(1),
    NoAdsLoaded(2);

    private final int _code;

    RtbAuctionFinishedStatus(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
