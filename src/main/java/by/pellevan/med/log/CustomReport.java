/*
 * Builds a one-off diagnostic report and turns it into a JSON object for the server. Callers give
 * a Builder an error code and whatever context they have (session, line item, versions, timestamp,
 * messages, an exception, a method name), then call build; the report cannot change afterwards.
 * toJson leaves out unset optional fields, sets the same status on every custom report, and folds
 * the messages, the exception chain and the method name into one text.
 */
package by.pellevan.med.log;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class CustomReport {

    /**
     * Sent as "status" on every custom report, whatever the error code.
     */
    private static final int CUSTOM_EVENT_STATUS = 500;

    private final String _sessionId;
    private final int _seq;
    private final String _waterfallId;
    private final String _lineItemId;
    private final PluginNetwork _network;
    private final int _cpm;
    private final String _cpmPrecision;
    private final int _sdkVersion;
    private final int _pluginVersion;
    private final long _timestamp;
    private final int _errorCode;
    private final String _message;
    private final Throwable _t;
    private final String _method;

    private CustomReport(Builder builder) {
        _sessionId = builder._sessionId;
        _seq = builder._seq;
        _waterfallId = builder._waterfallId;
        _lineItemId = builder._lineItemId;

        _network = builder._network;
        _cpm = builder._cpm;
        _cpmPrecision = builder._cpmPrecision;

        _sdkVersion = builder._sdkVersion;
        _pluginVersion = builder._pluginVersion;

        _timestamp = builder._timestamp;

        _errorCode = builder._errorCode;
        // Repeated withMessage calls were already joined with newlines in the builder, so only the
        // final text is kept.
        _message = builder._message != null ? builder._message.toString() : null;
        _t = builder._t;
        _method = builder._method;
    }

    /**
     * Shows the throwable's text and its top frame only, for example "java.io.IOException: x
     * (a.B.run in B.java:42)"; with no frames it falls back to toString.
     */
    private static String formatException(Throwable t) {
        StackTraceElement[] stackTrace = t.getStackTrace();
        if (stackTrace == null || stackTrace.length == 0) return t.toString();
        StackTraceElement firstFrame = stackTrace[0];
        return String.format(Locale.ENGLISH, "%s (%s.%s in %s:%d)",
                t.toString(),
                firstFrame.getClassName(),
                firstFrame.getMethodName(),
                firstFrame.getFileName(),
                firstFrame.getLineNumber()
        );
    }

    /**
     * Combines the message and the exception chain; with only a throwable the text has no leading
     * newline.
     */
    private String getMessage() {
        String details;
        if (_message == null && _t == null) {
            details = "";
        } else if (_message != null && _t == null) {
            details = _message;
        } else {
            StringBuilder detailsBuilder = _message == null
                    ? new StringBuilder()
                    : new StringBuilder(_message).append('\n');
            Throwable current = _t;
            for (; ; ) {
                detailsBuilder.append(formatException(current));
                final Throwable cause = current.getCause();
                // Stops at the end of the chain, or when a throwable is its own cause, which would
                // otherwise loop forever.
                if (cause == null || cause == current) break;
                detailsBuilder.append("\nCaused by: ");
                current = cause;
            }
            details = detailsBuilder.toString();
        }
        // For method "load", message "bad" and no exception the result is "In method load: bad".
        final String methodPrefix = _method != null ? ("In method " + _method + ": ") : "";
        return methodPrefix + details;
    }

    public int getErrorCode() {
        return _errorCode;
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
        if (_network != null) {
            o.addProperty("networkId", _network.getValue());
        }
        // The builder default of -1 means no CPM was given, so the field is left out; a CPM of 0
        // is still sent.
        if (_cpm >= 0) {
            o.addProperty("cpm", _cpm);
        }
        if (_cpmPrecision != null) {
            o.addProperty("precision", _cpmPrecision);
        }

        o.addProperty("sdkVersion", _sdkVersion);
        o.addProperty("pluginVersion", _pluginVersion);

        // The timestamp is in seconds, and 0 (never set) leaves out "ts".
        if (_timestamp > 0) {
            o.addProperty("ts", _timestamp);
        }

        o.addProperty("status", CUSTOM_EVENT_STATUS);
        o.addProperty("customEventCode", _errorCode);
        o.addProperty("customEventMessage", getMessage());

        return o;
    }

    public static final class Builder {
        private final int _errorCode;

        private String _sessionId;
        private int _seq;
        private String _waterfallId;
        private String _lineItemId;
        private PluginNetwork _network;
        /**
         * -1 marks an unset CPM for toJson.
         */
        private int _cpm = -1;
        private String _cpmPrecision = null;
        private int _sdkVersion;
        private int _pluginVersion;
        private long _timestamp;
        private StringBuilder _message;
        private Throwable _t;
        private String _method;

        public Builder(int errorCode) {
            _errorCode = errorCode;
        }

        public CustomReport build() {
            return new CustomReport(this);
        }

        public Builder withException(Throwable t) {
            _t = t;
            return this;
        }

        public Builder withLineItem(LineItem lineItem) {
            _lineItemId = lineItem.getId();
            _waterfallId = lineItem.getWaterfallId();
            _network = lineItem.getNetwork();
            // Also sets the waterfall id, network, CPM and precision, overwriting earlier
            // withWaterfallId or withNetwork calls; later calls in turn overwrite these.
            _cpm = lineItem.getCpm();
            _cpmPrecision = lineItem.getCpmPrecision();
            return this;
        }

        /**
         * Appends instead of replacing: withMessage("a").withMessage("b") gives "a\nb".
         */
        public Builder withMessage(String message) {
            StringBuilder m = _message;
            if (m == null) {
                _message = m = new StringBuilder();
            } else {
                m.append('\n');
            }
            m.append(message);
            return this;
        }

        public Builder withMethod(String methodName) {
            _method = methodName;
            return this;
        }

        public Builder withNetwork(PluginNetwork network) {
            _network = network;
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

        public Builder withTimestampNow() {
            // Converts milliseconds to whole seconds, the unit withTimestampSeconds expects.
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
