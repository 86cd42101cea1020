/*
 * Builds reports on a line item's lifecycle (attempts, impressions, rewards, clicks) and turns
 * them into JSON. A Builder collects session, line item, versions, timestamp, status, timings and
 * an optional error. build takes a server log and runs checks that log problems but always let the
 * report be created. toJson emits only the fields that were set, using -1 and null as unset
 * markers, and puts the error under attempt or impression keys depending on the status.
 */
package by.pellevan.med.log;

import by.pellevan.med.LineItem;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class LineItemReport {
    /**
     * Wire values are grouped by hundreds: 1xx attempts, 2xx impressions, 3xx rewarded outcomes
     * and 400 a click. toJson sends getValue and not the ordinal, so reordering the constants does
     * not change the output.
     */
    public enum Status {
        AttemptStarted(100),
        AttemptFilled(101),
        AttemptNotFilled(102),
        AttemptError(103),
        AttemptExpired(104),
        ImpStarted(200),
        ImpFinished(201),
        ImpError(202),
        RewardedSkipped(300),
        RewardedCompleted(301),
        Clicked(400);

        private final int _value;

        Status(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * toJson reads these fields directly, since there are no getters.
     */
    public static final class Error {
        private final int _errorCode;
        private final String _reason;
        public Error(int errorCode, String reason) {
            _errorCode = errorCode;
            _reason = reason;
        }
    }

    private final String _sessionId;
    private final int _seq;
    private final String _waterfallId;
    private final String _lineItemId;
    private final int _cpm;
    private final String _cpmPrecision;
    private final int _sdkVersion;
    private final int _pluginVersion;
    private final long _timestamp;
    private final Status _status;
    private final int _attemptLatency;
    private final int _impressionDuration;
    private final Error _error;

    private LineItemReport(Builder builder, ServerLog serverLog) {
        _sessionId = builder._sessionId;
        _seq = builder._seq;
        _lineItemId = builder._lineItemId;
        _waterfallId = builder._waterfallId;
        _cpm = builder._cpm;
        _cpmPrecision = builder._cpmPrecision;
        _sdkVersion = builder._sdkVersion;
        _pluginVersion = builder._pluginVersion;
        _timestamp = builder._timestamp;
        _status = builder._status;
        _attemptLatency = builder._attemptLatency;
        _impressionDuration = builder._impressionDuration;
        _error = builder._error;

        // Runs only after all fields are copied, because the checks read them.
        check(serverLog);
    }

    private void check(ServerLog serverLog) {
        // Only the outcome statuses of an attempt are checked for latency; AttemptStarted is not.
        if ((_status == Status.AttemptFilled
                || _status == Status.AttemptNotFilled
                || _status == Status.AttemptError
                || _status == Status.AttemptExpired)) {
            // The builder default of -1 fails this check, so a filled attempt built without
            // withAttemptLatencyMs is logged as REPORT_ERROR, and toJson then leaves out
            // attemptLatency.
            if (_attemptLatency < 0) {
                serverLog.logError(ErrorCodes.REPORT_ERROR,
                        String.format(Locale.ENGLISH, "Attempt latency for %s is %d",
                                _lineItemId, _attemptLatency));
            }
        }
        // CPM and precision must be set together or not at all; for example, cpm 150 with a null
        // precision is logged. The report is built either way.
        if ((_cpm >= 0) != (_cpmPrecision != null)) {
            serverLog.logError(ErrorCodes.REPORT_ERROR,
                    String.format(Locale.ENGLISH, "%s cpm: %d, cpmPrecision: %s",
                            _lineItemId, _cpm, _cpmPrecision));
        }
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        if (_sessionId != null) {
            o.addProperty("sessionId", _sessionId);
        }
        o.addProperty("seq", _seq);

        if (_lineItemId != null) {
            o.addProperty("lineitemSid", _lineItemId);
        }
        if (_waterfallId != null) {
            o.addProperty("waterfallSid", _waterfallId);
        }
        // 0 counts as a real CPM; only negative values are left out.
        if (_cpm >= 0) {
            o.addProperty("cpm", _cpm);
        }
        if (_cpmPrecision != null) {
            o.addProperty("precision", _cpmPrecision);
        }

        o.addProperty("sdkVersion", _sdkVersion);
        o.addProperty("pluginVersion", _pluginVersion);

        if (_timestamp > 0) {
            o.addProperty("ts", _timestamp);
        }

        if (_status != null) {
            o.addProperty("status", _status.getValue());
        }

        if (_attemptLatency >= 0) {
            o.addProperty("attemptLatency", _attemptLatency);
        }

        if (_impressionDuration >= 0) {
            o.addProperty("impressionDuration", _impressionDuration);
        }

        if (_error != null) {
            // An error attached with any other status, such as Clicked, is not sent.
            if (_status == Status.AttemptError) {
                o.addProperty("attemptErrorCode", _error._errorCode);
                o.addProperty("attemptErrorMessage", _error._reason);
            } else if (_status == Status.ImpError) {
                o.addProperty("impressionErrorCode", _error._errorCode);
                o.addProperty("impressionErrorMessage", _error._reason);
            }
        }

        return o;
    }

    @Override
    public String toString() {
        // Builds a new JsonObject on every call.
        return toJson().toString();
    }

    public static final class Builder {
        private String _sessionId;
        private int _seq;
        private String _waterfallId;
        private String _lineItemId;
        /**
         * -1 marks an unset CPM, latency or duration, and toJson leaves out negative values.
         */
        private int _cpm = -1;
        private String _cpmPrecision = null;
        /**
         * Zero versions are still sent, because toJson writes them unconditionally.
         */
        private int _sdkVersion = 0;
        private int _pluginVersion = 0;
        private long _timestamp;
        private Status _status;
        private int _attemptLatency = -1;
        private int _impressionDuration = -1;
        private Error _error;

        public LineItemReport build(ServerLog serverLog) {
            return new LineItemReport(this, serverLog);
        }

        public Builder withAttemptLatencyMs(int attemptLatency) {
            _attemptLatency = attemptLatency;
            return this;
        }

        public Builder withError(int errorCode, String reason) {
            // Only one error is kept, so a second call replaces the first.
            _error = new Error(errorCode, reason);
            return this;
        }

        public Builder withImpressionDurationMs(int impressionDuration) {
            _impressionDuration = impressionDuration;
            return this;
        }

        /**
         * The network is not copied here; the line item's ids and CPM overwrite any earlier
         * withWaterfallId.
         */
        public Builder withLineItem(LineItem lineItem) {
            _lineItemId = lineItem.getId();
            _waterfallId = lineItem.getWaterfallId();
            _cpm = lineItem.getCpm();
            _cpmPrecision = lineItem.getCpmPrecision();
            return this;
        }

        public Builder withPluginVersion(int version) {
            _pluginVersion = version;
            return this;
        }

        public Builder withSdkVersion(int version) {
            _sdkVersion = version;
            return this;
        }

        public Builder withSessionId(String sessionID, int seq) {
            _sessionId = sessionID;
            _seq = seq;
            return this;
        }

        public Builder withStatus(Status value) {
            _status = value;
            return this;
        }

        public Builder withTimestampNow() {
            // Whole seconds since the epoch; a timestamp of 0 leaves out "ts".
            _timestamp = System.currentTimeMillis() / 1000;
            return this;
        }

        public Builder withTimestampSeconds(long timestamp) {
            _timestamp = timestamp;
            return this;
        }

        public Builder withWaterfallId(String waterfallId) {
            _waterfallId = waterfallId;
            return this;
        }
    }



}
