/*
 * Arms one delayed check per line item on the main looper when the bus reports a fetch attempt or
 * a show request, and disarms it when the matching answer arrives. A check that fires first drops
 * its map entry, then sends an error and message to the server log. Fetch and show checks sit in
 * separate maps, so one item can be watched for both at once.
 */
package by.pellevan.med.common;

import android.os.Handler;
import android.os.Looper;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallBus;

import java.util.HashMap;

/**
 * Logs a network that leaves a fetch unanswered for 30 s, or a show not started within 10 s; the
 * answer cancels the check.
 */
public final class SuspiciousNetworkGuard extends WaterfallBus.Listener {
    private static final long FETCH_TIMEOUT_MS = 30 * 1000;
    private static final long SHOW_TIMEOUT_MS = 10 * 1000;

    private final ServerLog _serverLog;
    /**
     * Checks run on the main looper's thread, whichever thread armed them.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by line item, so items equal as map keys share one slot and one pending check.
     */
    private final HashMap<LineItem, Runnable> _fetchChecks = new HashMap<LineItem, Runnable>();
    private final HashMap<LineItem, Runnable> _showChecks = new HashMap<LineItem, Runnable>();

    public SuspiciousNetworkGuard(ServerLog serverLog) {
        _serverLog = serverLog;
    }

    private void watch(final HashMap<LineItem, Runnable> checks, final LineItem lineItem, final int error, final String message, long timeoutMs) {
        // Cancelling first restarts the clock on a repeated attempt: the old runnable leaves the
        // handler, so at most one check per item and map is pending.
        cancel(checks, lineItem);
        final Runnable check = new Runnable() {
            @Override
            public void run() {
                // Dropping the entry before logging keeps a later cancel from finding a check that
                // already ran; the logged text is the message followed by the item's string form.
                checks.remove(lineItem);
                _serverLog.logError(lineItem, error, message + " " + lineItem);
            }
        };
        checks.put(lineItem, check);
        _handler.postDelayed(check, timeoutMs);
    }

    private void cancel(HashMap<LineItem, Runnable> checks, LineItem lineItem) {
        final Runnable check = checks.remove(lineItem);
        if (check != null) {
            _handler.removeCallbacks(check);
        }
    }

    @Override
    public void onItemAttempt(LineItem lineItem) {
        watch(_fetchChecks, lineItem, ErrorCodes.PLUGIN_FETCH_GUARD_ERROR, "No fetch answer in 30 s from", FETCH_TIMEOUT_MS);
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        cancel(_fetchChecks, lineItem);
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        cancel(_fetchChecks, lineItem);
    }

    @Override
    public void onItemError(LineItem lineItem, int error, String message) {
        cancel(_fetchChecks, lineItem);
    }

    @Override
    public void onShowRequested(LineItem lineItem) {
        watch(_showChecks, lineItem, ErrorCodes.PLUGIN_SHOW_GUARD_ERROR, "Show not started in 10 s by", SHOW_TIMEOUT_MS);
    }

    @Override
    public void onShowStarted(LineItem lineItem) {
        cancel(_showChecks, lineItem);
    }

    @Override
    public void onShowFailed(LineItem lineItem, int error, String message) {
        cancel(_showChecks, lineItem);
    }
}
