/*
 * Sends error and event reports to the server through ServerFacade. Each public logging call
 * writes to the console, builds a CustomReport and hands it to report. report runs doReport on the
 * looper thread given to the constructor, so queue and counter state change only on that thread.
 * doReport queues the report, counts errors in 30-second buckets, and may set a kill switch that
 * drops all non-event reports from then on. Queued reports are sent once init has run, no more
 * often than every ten seconds when a new batch starts, and on activity pause.
 */
package by.pellevan.med.log;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginLog;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

public final class ServerLog extends WaterfallBus.Listener implements PluginLog, PluginActLifecycle.Listener {
    /**
     * Twenty errors per minute expressed per millisecond, about 0.00033, to match errorRate, which
     * divides by a window in milliseconds.
     */
    private final static float MAX_ERROR_RATE = (float)(20. / (60. * 1000.));
    private final static long MIN_TIME_TO_KILL_MS = 30 * 1000;
    private final static long FLUSH_INTERVAL_MS = 10 * 1000;// 10 sec
    private final static long COUNTER_WINDOW_MS = 30 * 1000;// 30 sec
    /**
     * Buckets that opened more than 90 seconds ago are dropped, so the rate looks at about three
     * buckets.
     */
    private final static long RATE_WINDOW_MS = 3 * COUNTER_WINDOW_MS;

    private boolean _isInitialized;
    private ServerFacade _serverFacade;
    private ArrayList<CustomReport> _reports = new ArrayList<CustomReport>();
    private long _lastFlushTimeMs = 0;

    private final Runnable _flushOp = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    private final Handler _handler;
    private LinkedList<Counter> _currentWindow = new LinkedList<Counter>();
    /**
     * volatile because the logging methods read it on the caller's thread before posting, while
     * checkErrorRate sets it on the looper thread.
     */
    private volatile boolean _killErrorReports = false;

    private long _logStartTimeMs = 0;
    /**
     * Stops a nested flush during sendCustomReports; a nested call reschedules itself instead.
     */
    private boolean _isFlushing = false;

    public ServerLog(final Looper looper) {
        // Kept so report can tell whether the caller is already on the looper thread.
        _threadId = looper.getThread().getId();
        _handler = new Handler(looper);
    }

    private final long _threadId;

    /**
     * Errors counted in a bucket that opened at startTimeMs and spans COUNTER_WINDOW_MS.
     */
    private static final class Counter {
        long startTimeMs;
        int counter;

        Counter(long startTimeMs, int counter) {
            this.startTimeMs = startTimeMs;
            this.counter = counter;
        }
    }

    /**
     * Divides the error total of the kept buckets by the time since the oldest bucket opened. For
     * example, 25 errors with the oldest bucket opened 45000 ms ago give about 0.00056, above
     * about 0.00033, so error reports stop.
     */
    private void checkErrorRate() {
        if (_killErrorReports) {
            return;
        }

        final long currentTimestamp = SystemClock.elapsedRealtime();

        while (!_currentWindow.isEmpty() && _currentWindow.getFirst().startTimeMs + RATE_WINDOW_MS < currentTimestamp) {
            _currentWindow.removeFirst();
        }
        if (_currentWindow.isEmpty()) {
            return;
        }

        // No kill switch within 30 seconds of the first report.
        if (currentTimestamp - _logStartTimeMs < MIN_TIME_TO_KILL_MS) {
            return;
        }

        final long windowSizeMs = (currentTimestamp - _currentWindow.getFirst().startTimeMs);
        // A window under 15 seconds is not judged, so a short burst cannot inflate the rate.
        if (windowSizeMs < COUNTER_WINDOW_MS/2) {
            return;
        }

        double totalErrors = 0;
        for (Counter counter : _currentWindow) {
            totalErrors += counter.counter;
        }
        final double errorRate = totalErrors / windowSizeMs;
        if (errorRate > MAX_ERROR_RATE) {
            _killErrorReports = true;
            // Added to the queue directly, not through doReport, so the kill switch just set does
            // not drop this notice; flush then sends it if init has run.
            _reports.add(reportBuilder(ErrorCodes.LOG_KILL_SWITCH)
                    .withMessage(String.format(Locale.ENGLISH, "Error rate (%d error per minute) is more then %d", (long) (errorRate * 60 * 1000), (long) (MAX_ERROR_RATE * 60 * 1000)))
                    .build());
            flush();
        }
    }

    private void countErrorReport(final CustomReport report) {
        // Events are neither counted nor blocked. An error joins the newest bucket if that bucket
        // opened at most 30 seconds ago; otherwise it opens a new one.
        if (report.getErrorCode() == ErrorCodes.EVENT) {
            return;
        }
        final long currentTimestamp = SystemClock.elapsedRealtime();
        if (_currentWindow.isEmpty()) {
            _currentWindow.add(new Counter(currentTimestamp, 1));
            return;
        }
        final Counter counter = _currentWindow.getLast();
        if (currentTimestamp - counter.startTimeMs <= COUNTER_WINDOW_MS) {
            counter.counter += 1;
        } else {
            _currentWindow.add(new Counter(currentTimestamp, 1));
        }
    }

    private void doReport(final CustomReport report) {
        if (_logStartTimeMs == 0) {
            _logStartTimeMs = SystemClock.elapsedRealtime();
        }

        // Once the switch is on, this also drops non-event reports that were posted before it
        // flipped.
        if (skipReport(report)) {
            return;
        }

        try {
            countErrorReport(report);

            _reports.add(report);
            // This may flush and leave the queue empty, hence the check below.
            checkErrorRate();

            if (_reports.isEmpty()) {
                return;
            }
            // Only the first pending report schedules a send: at once if the last flush is over
            // ten seconds back, otherwise ten seconds later. Later reports join that batch.
            if (_reports.size() == 1) {
                if (_lastFlushTimeMs + FLUSH_INTERVAL_MS < SystemClock.elapsedRealtime()) {
                    flush();
                } else {
                    _handler.postDelayed(_flushOp, FLUSH_INTERVAL_MS);
                }
            }
        } catch (Exception ex) {
            ConsoleLog.log(LogLevel.Error, "", ex);
        }
    }

    private void flush() {
        // Before init, reports accumulate here, and init sends them.
        if (!_isInitialized || _reports.isEmpty()) {
            return;
        }
        if (_isFlushing) {
            _handler.postDelayed(_flushOp, FLUSH_INTERVAL_MS);
            return;
        }
        _isFlushing = true;
        _lastFlushTimeMs = SystemClock.elapsedRealtime();
        // Swap first, so reports queued during the send go into the next batch.
        final ArrayList<CustomReport> reports = _reports;
        _reports = new ArrayList<CustomReport>();
        try {
            _serverFacade.sendCustomReports(reports);
        } catch(Exception ex) {
            ConsoleLog.log(LogLevel.Error, "", ex);
        } finally {
            // Cleared in finally, so a throwing send does not block later flushes.
            _isFlushing = false;
        }
    }

    private void report(final CustomReport report) {
        // Calls doReport directly on the looper thread. Other threads post it, and posted reports
        // run in post order.
        if (_threadId ==  Thread.currentThread().getId()) {
            doReport(report);
        } else {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    doReport(report);
                }
            });
        }
    }

    /**
     * Every report gets a timestamp, the shared session id and the next Session sequence number.
     */
    private CustomReport.Builder reportBuilder(int errorCode) {
        return new CustomReport.Builder(errorCode)
                .withTimestampNow()
                .withSessionId(Session.getSessionId(), Session.getNextSeq())
                .withSdkVersion(SayMed.SDK_VERSION);
    }

    private CustomReport.Builder reportBuilder(int errorCode, LineItem lineItem) {
        return reportBuilder(errorCode)
                .withLineItem(lineItem)
                .withPluginVersion(LineItemReporter.getPluginVersion(lineItem));
    }

    private CustomReport.Builder reportBuilder(int errorCode, PluginNetwork network) {
        return reportBuilder(errorCode)
                .withNetwork(network)
                .withPluginVersion(LineItemReporter.getPluginVersion(network));
    }

    private boolean skipReport(final CustomReport report) {
        // Events pass even when the switch is on.
        return _killErrorReports && (report.getErrorCode() != ErrorCodes.EVENT);
    }

    public void init() {
        // The facade should be set first, since flush sends through it from this point on.
        _isInitialized = true;
        flush();
    }

    @Override
    public void logError(int error, String message) {
        ConsoleLog.log(LogLevel.Error, message);
        // The early check avoids building a report that doReport would drop anyway.
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(error)
                .withMessage(message)
                .build());
    }

    @Override
    public void logError(int error, String message, Throwable e, String method) {
        Crashlytics.logException(e);
        ConsoleLog.log(LogLevel.Error, message, e);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(error)
                .withMessage(message)
                .withException(e)
                .withMethod(method)
                .build());
    }

    @Override
    public void logError(LineItem lineItem, int error, String message) {
        ConsoleLog.log(LogLevel.Error, message);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(error, lineItem)
                .withMessage(message)
                .build());
    }

    @Override
    public void logError(PluginNetwork network, int error, String message) {
        ConsoleLog.log(LogLevel.Error, message);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(error, network)
                .withMessage(message)
                .build());
    }

    @Override
    public void logError(PluginNetwork network, int error, String message, Throwable e, String method) {
        Crashlytics.logException(e);
        ConsoleLog.log(LogLevel.Error, message, e);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(error, network)
                .withMessage(message)
                .withException(e)
                .withMethod(method)
                .build());
    }

    @Override
    public void logEvent(LineItem lineItem, String message) {
        ConsoleLog.log(LogLevel.Info, message);
        // Events have no kill-switch check, since skipReport never drops ErrorCodes.EVENT.
        report(reportBuilder(ErrorCodes.EVENT, lineItem)
                .withMessage(message)
                .build());
    }

    @Override
    public void logEvent(PluginNetwork network, String message) {
        ConsoleLog.log(LogLevel.Info, message);
        report(reportBuilder(ErrorCodes.EVENT, network)
                .withMessage(message)
                .build());
    }

    @Override
    public void logEvent(String message) {
        ConsoleLog.log(LogLevel.Info, message);
        report(reportBuilder(ErrorCodes.EVENT)
                .withMessage(message)
                .build());
    }

    @Override
    public void logException(int error, Throwable e, String method) {
        Crashlytics.logException(e);
        ConsoleLog.log(LogLevel.Error, method, e);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(error)
                .withException(e)
                .withMethod(method)
                .build());
    }

    @Override
    public void logException(LineItem lineItem, Throwable e, String method) {
        ConsoleLog.log(LogLevel.Error, "", e);
        if (_killErrorReports) {
            return;
        }
        // Exceptions tied to a line item or network are sent with ErrorCodes.UNKNOWN.
        report(reportBuilder(ErrorCodes.UNKNOWN, lineItem)
                .withException(e)
                .withMethod(method)
                .build());
    }

    @Override
    public void logException(PluginNetwork network, Throwable e, String method) {
        ConsoleLog.log(LogLevel.Error, "", e);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(ErrorCodes.UNKNOWN, network)
                .withException(e)
                .withMethod(method)
                .build());
    }

    @Override
    public void logException(Throwable e, String method) {
        Crashlytics.logException(e);
        ConsoleLog.log(LogLevel.Error, method, e);
        if (_killErrorReports) {
            return;
        }
        report(reportBuilder(ErrorCodes.UNKNOWN)
                .withException(e)
                .withMethod(method)
                .build());
    }

    @Override
    public void onPause(Activity activity) {
        flush();
    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onWaterfallFailed(String waterfallName, int error, String message) {
        ConsoleLog.log(LogLevel.Error, message);
        if (_killErrorReports) {
            return;
        }
        // Waterfall failures carry the waterfall name as the id and count toward the error rate
        // like other errors.
        report(reportBuilder(error)
                .withWaterfallId(waterfallName)
                .withMessage(message)
                .build());
    }

    public void setServerFacade(final ServerFacade serverFacade) {
        _serverFacade = serverFacade;
    }
}
