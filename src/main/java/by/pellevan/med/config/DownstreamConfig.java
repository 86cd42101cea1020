package by.pellevan.med.config;

import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The server's settings for the SDK, from the hello's "configs".
 */
public final class DownstreamConfig {
    /**
     * No settings from the server.
     */
    public static final DownstreamConfig Nil = new DownstreamConfig(null);

    /**
     * Null when the server gave none.
     */
    private final Integer _bannerRefreshIntervalMs;

    private DownstreamConfig(Integer bannerRefreshIntervalMs) {
        _bannerRefreshIntervalMs = bannerRefreshIntervalMs;
    }

    /**
     * A value of the wrong type is logged and left out.
     */
    public static DownstreamConfig fromJson(JsonObject json, ServerLog serverLog) {
        final JsonElement interval = json.get(DefaultFields.bannerRefreshIntervalMillis);
        if (interval == null || interval.isJsonNull()) {
            return Nil;
        }
        try {
            return new DownstreamConfig(interval.getAsInt());
        } catch (Exception e) {
            serverLog.logError(ErrorCodes.INVALID_SERVER_DATA, "Invalid " + DefaultFields.bannerRefreshIntervalMillis + ": " + interval);
            return Nil;
        }
    }

    public Integer getBannerRefreshIntervalMs() {
        return _bannerRefreshIntervalMs;
    }
}
