/*
 * Holds the SDK's startup settings in an immutable object made through a builder. The builder
 * starts with defaults, setters replace single values, and build copies the current values into a
 * new config. Banner, interstitial and rewarded ids normalise empty strings to null. getWaterfalls
 * turns the ids that remain into a list.
 */
package by.pellevan.med;

import java.util.ArrayList;
import java.util.List;

public final class SayMedConfig {
    /**
     * Setters return this for chaining; the app id is fixed in the constructor, and it is not
     * checked for null or empty.
     */
    public static class Builder {
        private final String _appId;

        private String _bannerId;
        private String _interstitialId;
        private String _rewardedId;

        /**
         * Defaults used when no setter is called: warning-level logging, a banner refresh of
         * 60,000 ms, and no device id.
         */
        private LogLevel _logLevel = LogLevel.Warning;

        private int _bannerRefreshIntervalMillis = 60_000;

        /**
         * Not passed through getId, so an empty device id is kept as an empty string rather than
         * becoming null.
         */
        private String _deviceId = null;

        public Builder(String appId) {
            this._appId = appId;
        }

        // empty ids are treated as absent
        private static String getId(String id) {
            // For example, "" and null both become null, while "x" stays "x".
            return id != null && id.isEmpty() == false ? id : null;
        }

        /**
         * Copies the current values, so changing the builder afterwards does not affect configs
         * already built, and one builder can make several configs.
         */
        public SayMedConfig build() {
            return new SayMedConfig(this);
        }

        public Builder withBannerId(String bannerId) {
            this._bannerId = Builder.getId(bannerId);
            return this;
        }

        /**
         * The value is stored as given, with no range check, so zero or negative intervals reach
         * the config unchanged.
         */
        public Builder withBannerRefreshIntevalMillis(int intervalMillis) {
            this._bannerRefreshIntervalMillis = intervalMillis;
            return this;
        }

        public Builder withDeviceId(String deviceId) {
            this._deviceId = deviceId;
            return this;
        }

        public Builder withInterstitialId(String interstitialId) {
            this._interstitialId = Builder.getId(interstitialId);
            return this;
        }

        public Builder withLogLevel(LogLevel logLevel) {
            this._logLevel = logLevel;
            return this;
        }

        public Builder withRewardedId(String rewardedId) {
            this._rewardedId = Builder.getId(rewardedId);
            return this;
        }
    }

    private final String _appId;
    private final String _bannerId;
    private final String _interstitialId;
    private final String _rewardedId;

    private final LogLevel _logLevel;

    private final int _bannerRefreshIntervalMillis;

    private final String _deviceId;

    private SayMedConfig(Builder builder) {
        this._appId = builder._appId;
        this._bannerId = builder._bannerId;
        this._logLevel = builder._logLevel;
        this._interstitialId = builder._interstitialId;
        this._rewardedId = builder._rewardedId;
        this._bannerRefreshIntervalMillis = builder._bannerRefreshIntervalMillis;
        this._deviceId = builder._deviceId;
    }

    public String getAppId() {
        return this._appId;
    }

    public String getBannerId() {
        return this._bannerId;
    }

    public int getBannerRefreshIntervalMillis() {
        return this._bannerRefreshIntervalMillis;
    }

    public String getDeviceId() {
        return this._deviceId;
    }

    public String getInterstitialId() {
        return this._interstitialId;
    }

    public LogLevel getLogLevel() {
        return this._logLevel;
    }

    public String getRewardedId() {
        return this._rewardedId;
    }

    /**
     * Builds a new list on each call in the order banner, interstitial, rewarded, skipping null
     * ids. With only the banner id "b" and rewarded id "r" set, it returns ["b", "r"]. Equal ids
     * are not merged, so the same id set for two formats appears twice.
     */
    public List<String> getWaterfalls() {
        ArrayList<String> waterfalls = new ArrayList<String>();
        if (this._bannerId != null) {
            waterfalls.add(this._bannerId);
        }
        if (this._interstitialId != null) {
            waterfalls.add(this._interstitialId);
        }
        if (this._rewardedId != null) {
            waterfalls.add(this._rewardedId);
        }
        return waterfalls;
    }
}
