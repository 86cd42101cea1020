/*
 * Collects a bidding token from each RtbAdapter and sends all of them, merged into one JSON
 * object, to the server in an RTB hello request. Two flags gate sending: _tokensUpdated means
 * there is something new to send, and _requestInProgress allows one request at a time. rtbHello
 * checks both before the request waits for connectivity. A rejected or failed request marks the
 * tokens as updated and retries after four seconds, and an hourly timer forces a resend. The
 * constructor starts token collection at once.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RunnableRealTimer;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RtbSession {

    /**
     * One hour in milliseconds (3,600,000), the refresh timer period.
     */
    private static final long HOUR = 60*60*1000;
    /**
     * Delay before retrying a rejected or failed hello: 4,000 ms.
     */
    private static final long RTB_HELLO_RETRY_DELAY = 4 * 1000;

    private final Registry _registry;
    private final RunnableRealTimer _refreshTimer;
    private final ArrayList<RtbToken> _tokens = new ArrayList<>();
    private boolean _tokensUpdated = false;
    private boolean _requestInProgress = false;

    /**
     * A single shared instance, so every pending post of it can be cancelled together with
     * removeCallbacks.
     */
    private final Runnable _rtbHelloOp = new Runnable() {
        @Override
        public void run() {
            rtbHello();
        }
    };

    private final Runnable _helloRoutine = new Runnable() {
        @Override
        public void run() {
            _registry.server.helloRtb(mergeTokens()).then(new Mapping<Boolean, Void>() {
                @Override
                public Result<Void> map(Boolean accepted) {
                    // Anything other than TRUE, including null, takes the failure path. On
                    // acceptance, rtbHello runs again and sends only if tokens arrived while this
                    // request was in flight.
                    if (accepted != Boolean.TRUE) return recover(null);
                    _requestInProgress = false;
                    rtbHello();
                    return result();
                }
                @Override
                public Result<Void> recover(Exception e) {
                    // Clearing the in-progress flag and setting the updated flag lets the delayed
                    // retry pass the rtbHello guards.
                    _requestInProgress = false;
                    _tokensUpdated = true;
                    rtbHelloRetry();
                    return result();
                }
            });
        }
    };

    public RtbSession(Registry registry) {
        _registry = registry;
        _refreshTimer = new RunnableRealTimer(_registry, HOUR, new Runnable() {
            @Override
            public void run() {
                // Setting the flag makes rtbHello resend even if no token changed. The timer is
                // restarted after each run, which repeats the refresh every hour.
                _tokensUpdated = true;
                rtbHello();
                _refreshTimer.start();
            }
        });
        start();
    }

    private void addToken(RtbToken token) {
        _tokens.add(token);
        _tokensUpdated = true;
        // Posting with a 10 ms delay, instead of calling directly, lets tokens that arrive close
        // together go out in one request. The first run removes the other pending posts.
        _registry.handler.postDelayed(_rtbHelloOp, 10);
    }

    private JsonObject mergeTokens() {
        JsonObject result = new JsonObject();
        for (RtbToken token: _tokens) {
            JsonObject tokenJsonObject = token.getJsonToken();
            // Keys from all tokens go into one object. If two tokens share a key, the later
            // token's value replaces the earlier one.
            for (Map.Entry<String,JsonElement> entry : tokenJsonObject.entrySet()) {
                result.add(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    private void rtbHello() {
        // Returns early when nothing is new, when a request is already running, or when no adapter
        // has yet delivered a token.
        if (!_tokensUpdated) return;
        if (_requestInProgress) return;
        if (_tokens.isEmpty()) return;
        _requestInProgress = true;
        _tokensUpdated = false;
        // Drops queued posts that are now redundant, because this run already covers their tokens.
        _registry.handler.removeCallbacks(_rtbHelloOp);
        _registry.connectivity.runWhenConnected(_helloRoutine);
    }

    private void rtbHelloRetry() {
        _registry.handler.postDelayed(_rtbHelloOp, RTB_HELLO_RETRY_DELAY);
    }

    private void start() {
        final List<RtbAdapter> adapters = RtbAdapter.getList(_registry);
        for (final RtbAdapter adapter: adapters) {
            adapter.getToken().then(new Mapping<RtbToken, Void>() {
                @Override
                public Result<Void> map(RtbToken token) {
                    addToken(token);
                    return result();
                }
                @Override
                public Result<Void> recover(Exception e) {
                    // A failing adapter is only logged and contributes no token; the other
                    // adapters and the refresh timer go ahead.
                    _registry.serverLog.logError(adapter.getNetwork(), ErrorCodes.RTB_TOKEN_ERROR,
                            "Can't get rtb token for " + adapter.getNetwork().toString(), e,"RtbSession.start.recover");
                    return result();
                }
            });
        }
        _refreshTimer.start();
    }
}
