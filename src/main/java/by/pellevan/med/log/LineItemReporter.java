/*
 * Turns waterfall events for single line items into LineItemReport entries and sends them to the
 * server in batches. Attempt and show events open or update a TimeRecord for the line item id,
 * stamped with SystemClock.elapsedRealtime. The closing events read that record to fill in attempt
 * latency or impression duration. These closing events are ready, no fill, error, expired,
 * rewarded, dismissed and show failed. When the opening event is missing, they log a REPORT_ERROR
 * to the server log instead. Reports collect in one list, which a self-rescheduling routine on the
 * registry handler flushes every five seconds and activity pause flushes at once.
 */
package by.pellevan.med.log;

import android.app.Activity;
import android.os.SystemClock;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginReg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public final class LineItemReporter extends WaterfallBus.Listener implements PluginActLifecycle.Listener {
    /**
     * Milliseconds between timed flushes, passed straight to Handler.postDelayed.
     */
    private final static int FLUSH_INTERVAL = 5 * 1000;// 5 sec

    /**
     * Shared with ServerLog so both kinds of report carry the same plugin version for a network.
     */
    static int getPluginVersion(PluginNetwork network) {
        return PluginReg.getPluginVersion(network);
    }

    static int getPluginVersion(LineItem lineItem) {
        return getPluginVersion(lineItem.getNetwork());
    }

    /**
     * Holds elapsedRealtime readings for one line item id. A zero field means the matching event
     * has not been seen, and the record* methods test this to detect a missing start event.
     */
    private static final class TimeRecord {
        final String lineItemId;
        long attemptStarted = 0;
        long attemptFinished = 0;
        long showStarted = 0;
        long showFinished = 0;
        boolean wasRewarded = false;

        TimeRecord(String lineItemId) {
            this.lineItemId = lineItemId;
        }

        /**
         * Difference of two millisecond clock readings, narrowed to int. For example, a start of
         * 10000 and a finish of 10350 give 350.
         */
        int getAttemptLatency() {
            return (int)(attemptFinished - attemptStarted);
        }

        int getShowDuration() {
            return (int)(showFinished - showStarted);
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "TimeRecord(%s)@%s{ %d-%d (%d) / %d-%d (%d) }",
                    lineItemId,
                    Integer.toHexString(hashCode()),
                    attemptStarted,
                    attemptFinished,
                    getAttemptLatency(),
                    showStarted,
                    showFinished,
                    getShowDuration());
        }
    }

    private final Registry _registry;
    /**
     * Replaced, not cleared, by flush, so the list handed to the server is not added to afterwards
     * by this class.
     */
    private ArrayList<LineItemReport> _reports = new ArrayList<LineItemReport>();
    /**
     * Keyed by line item id, so each id has at most one record at a time; the terminal events
     * remove it.
     */
    private final HashMap<String, TimeRecord> _timeRecords = new HashMap<String, TimeRecord>();

    /**
     * Posts itself again after each run, so once the constructor posts it, the flush repeats every
     * FLUSH_INTERVAL while the handler's looper runs.
     */
    private final Runnable _flushRoutine = new Runnable() {
        @Override
        public void run() {
            flush();
            _registry.handler.postDelayed(this, FLUSH_INTERVAL);
        }
    };

    public LineItemReporter(Registry registry) {
        _registry = registry;

        // Registers for activity lifecycle so onPause can push pending reports out when the
        // activity pauses.
        _registry.lifecycle.addListener(this);

        // Delay first flush!
        _registry.handler.postDelayed(_flushRoutine, FLUSH_INTERVAL);
    }

    private void flush() {
        if (!_reports.isEmpty()) {
            // Swap the list before sending, so reports added during the server call land in the
            // new list instead of the batch being sent.
            final ArrayList<LineItemReport> reports = _reports;
            _reports = new ArrayList<LineItemReport>();

            _registry.server.sendLineitemReports(reports);
        }
    }

    /**
     * Stamps the end of a fetch attempt. Returns null when no attempt start was recorded for this
     * id, and callers turn that into a REPORT_ERROR.
     */
    private TimeRecord recordAttemptFinished(String lineItemId) {
        TimeRecord record = _timeRecords.get(lineItemId);
        if (record == null || record.attemptStarted == 0) {
            return null;
        }
        record.wasRewarded = false;
        record.attemptFinished = SystemClock.elapsedRealtime();
        return record;
    }

    /**
     * Creates the record on first use and overwrites any earlier attempt start, so a repeated
     * attempt measures latency from the latest start.
     */
    private TimeRecord recordAttemptStarted(String lineItemId) {
        TimeRecord record = _timeRecords.get(lineItemId);
        if (record == null) {
            record = new TimeRecord(lineItemId);
            _timeRecords.put(lineItemId, record);
        }
        record.wasRewarded = false;
        record.attemptStarted = SystemClock.elapsedRealtime();
        return record;
    }

    /**
     * Ends the show at reward time and sets wasRewarded. This makes the later dismiss keep this
     * end time and skip its own impression reports.
     */
    private TimeRecord recordRewarded(String lineItemId) {
        TimeRecord record = _timeRecords.get(lineItemId);
        if (record == null || record.showStarted == 0) {
            return null;
        }
        record.showFinished = SystemClock.elapsedRealtime();
        record.wasRewarded = true;
        return record;
    }

    /**
     * Leaves showFinished alone after a reward, so the reported duration ends at the reward rather
     * than at dismissal.
     */
    private TimeRecord recordShowFinished(String lineItemId) {
        TimeRecord record = _timeRecords.get(lineItemId);
        if (record == null || record.showStarted == 0) {
            return null;
        }
        if (!record.wasRewarded) {
            record.showFinished = SystemClock.elapsedRealtime();
        }
        return record;
    }

    /**
     * Reuses the record that onItemReady keeps, so one id's attempt and show timestamps share an
     * entry. wasRewarded is reset for the new show.
     */
    private TimeRecord recordShowStarted(String lineItemId) {
        TimeRecord record = _timeRecords.get(lineItemId);
        if (record == null) {
            record = new TimeRecord(lineItemId);
            _timeRecords.put(lineItemId, record);
        }
        record.wasRewarded = false;
        record.showStarted = SystemClock.elapsedRealtime();
        return record;
    }

    private void removeTimeRecord(String lineItemId) {
        _timeRecords.remove(lineItemId);
    }

    /**
     * Each call takes the next session sequence number, so two reports built for one event still
     * get distinct numbers.
     */
    private LineItemReport.Builder reportBuilder(LineItem lineItem) {
        return new LineItemReport.Builder()
                .withSessionId(Session.getSessionId(), Session.getNextSeq())
                .withLineItem(lineItem)
                .withSdkVersion(SayMed.SDK_VERSION)
                .withPluginVersion(getPluginVersion(lineItem))
                .withTimestampNow();
    }

    @Override
    public void onClick(final LineItem lineitem) {
        // Clicks carry no timing, so no record is read or created.
        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.Clicked)
            .build(_registry.serverLog));
    }

    @Override
    public void onDismissed(final LineItem lineitem) {
        // The finish is stamped before removal, and the record is dropped in every case. A second
        // dismiss for the same id therefore finds nothing and is logged as an error.
        final TimeRecord record = recordShowFinished(lineitem.getId());
        removeTimeRecord(lineitem.getId());
        if (record == null) {
            _registry.serverLog.logError(lineitem, ErrorCodes.REPORT_ERROR,
                    String.format("Got item shown event, but can't find start show event. %s", lineitem.toString()));
            return;
        }
        // onRewarded has already sent the impression reports for this show, so nothing more is
        // added.
        if (record.wasRewarded) {
            return;
        }

        // A Rewarded ad closed without a reward gets two reports with the same duration. For
        // example, a show started at 5000 and dismissed at 8200 gives 3200 ms in both.
        if (lineitem.getAdType() == AdType.Rewarded) {
            _reports.add(reportBuilder(lineitem)
                    .withStatus(LineItemReport.Status.RewardedSkipped)
                    .withImpressionDurationMs(record.getShowDuration())
                    .build(_registry.serverLog));
        }

        _reports.add(reportBuilder(lineitem)
            .withStatus(LineItemReport.Status.ImpFinished)
            .withImpressionDurationMs(record.getShowDuration())
            .build(_registry.serverLog));
    }

    @Override
    public void onItemAttempt(final LineItem lineitem) {
        recordAttemptStarted(lineitem.getId());
        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.AttemptStarted)
                .build(_registry.serverLog));
    }

    @Override
    public void onItemError(final LineItem lineitem, int error, final String message) {
        // A missing plugin is only logged, and any attempt record for the id is left in place.
        if (error == ErrorCodes.MISSING_PLUGIN) {
            _registry.serverLog.logError(lineitem, error, message);
            return;
        }

        // Error, expired and no fill all end the attempt. The record is removed before the null
        // check, so it does not linger in either branch.
        final TimeRecord record = recordAttemptFinished(lineitem.getId());
        removeTimeRecord(lineitem.getId());

        if (record == null) {
            _registry.serverLog.logError(lineitem, ErrorCodes.REPORT_ERROR, String.format(Locale.ENGLISH, "Got item fetch error, but can't find attempt event. %s, code %d, message: %s", lineitem.toString(), error, message));
            return;
        }
        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.AttemptError)
                .withAttemptLatencyMs(record.getAttemptLatency())
                .withError(error, message)
                .build(_registry.serverLog));
    }

    @Override
    public void onItemExpired(final LineItem lineitem) {
        final TimeRecord record = recordAttemptFinished(lineitem.getId());
        removeTimeRecord(lineitem.getId());

        if (record == null) {
            _registry.serverLog.logError(lineitem, ErrorCodes.REPORT_ERROR, String.format("Got item expired, but can't find attempt event. %s", lineitem.toString()));
            return;
        }
        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.AttemptExpired)
                .withAttemptLatencyMs(record.getAttemptLatency())
                .build(_registry.serverLog));
    }

    @Override
    public void onItemNoFill(final LineItem lineitem) {
        final TimeRecord record = recordAttemptFinished(lineitem.getId());
        removeTimeRecord(lineitem.getId());

        if (record == null) {
            _registry.serverLog.logError(lineitem, ErrorCodes.REPORT_ERROR, String.format("Got item nofill, but can't find attempt event. %s", lineitem.toString()));
            return;
        }
        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.AttemptNotFilled)
                .withAttemptLatencyMs(record.getAttemptLatency())
                .build(_registry.serverLog));
    }

    @Override
    public void onItemReady(final LineItem lineitem) {
        // Unlike the other attempt outcomes, the record is kept here, because the show events for
        // this id use the same entry.
        final TimeRecord record = recordAttemptFinished(lineitem.getId());
        if (record == null) {
            _registry.serverLog.logError(lineitem, ErrorCodes.REPORT_ERROR, String.format("Got item fetch ready, but can't find attempt event. %s", lineitem.toString()));
            return;
        }

        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.AttemptFilled)
                .withAttemptLatencyMs(record.getAttemptLatency())
                .build(_registry.serverLog));
    }

    @Override
    public void onPause(final Activity activity) {
        // Sends pending reports at once instead of waiting up to five seconds for the timed flush.
        flush();
    }

    @Override
    public void onResume(final Activity activity) {

    }

    @Override
    public void onRewarded(final LineItem lineitem) {
        // The record stays in the map. onDismissed removes it later and sees wasRewarded, so the
        // impression is not reported twice.
        final TimeRecord record = recordRewarded(lineitem.getId());

        if (record == null) {
            _registry.serverLog.logError(lineitem, ErrorCodes.REPORT_ERROR, String.format("Got item rewarded event, but can't find start show event. %s", lineitem.toString()));
            return;
        }

        if (lineitem.getAdType() == AdType.Rewarded) {
            _reports.add(reportBuilder(lineitem)
                    .withStatus(LineItemReport.Status.RewardedCompleted)
                    .withImpressionDurationMs(record.getShowDuration())
                    .build(_registry.serverLog));
        }

        // ImpFinished is sent for any ad type that has a show start, while RewardedCompleted is
        // added only for the Rewarded type.
        _reports.add(reportBuilder(lineitem)
            .withStatus(LineItemReport.Status.ImpFinished)
            .withImpressionDurationMs(record.getShowDuration())
            .build(_registry.serverLog));
    }

    @Override
    public void onShowFailed(final LineItem lineitem, int error, final String message) {
        final TimeRecord record = recordShowFinished(lineitem.getId());
        removeTimeRecord(lineitem.getId());

        // Without a start record, the failure is logged with the network's own error code instead
        // of REPORT_ERROR.
        if (record == null) {
            _registry.serverLog.logError(lineitem, error, message);
            return;
        }

        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.ImpError)
                .withError(error, message)
                .withImpressionDurationMs(record.getShowDuration())
                .build(_registry.serverLog));
    }

    @Override
    public void onShowRequested(final LineItem lineitem) {
        // Stamps the show start, creating the record if onItemReady left none.
        recordShowStarted(lineitem.getId());
        _reports.add(reportBuilder(lineitem)
                .withStatus(LineItemReport.Status.ImpStarted)
                .build(_registry.serverLog));
    }
}
