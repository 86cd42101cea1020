/*
 * Checks that ServerLog errors and events reach the server as custom reports with a code and a
 * message. Events are sent with code 0. Once the error rate passes 20 a minute, a single rate
 * report follows and later errors are not sent.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import by.pellevan.med.log.ServerLog;
import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomReportTest {
    @Test
    public void errorsAndEventsReachTheServerUntilTheErrorRatePasses20() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        SayMed.init(TestSupport.config().build(), TestSupport.activity());
        TestSupport.idleUntil(() -> TestSupport.reached("Configured"));
        final ServerLog log = SayMed.getInstance().getRegistry().serverLog;

        final long start = SystemClock.elapsedRealtime();
        log.logError(7, "boom");
        log.logEvent("an event");
        TestSupport.idleUntil(() -> sent(server).contains("0 an event"));
        assertTrue(sent(server).contains("7 boom"));
        for (JsonObject report : TestSupport.reports(server)) {
            assertEquals(500, report.get("status").getAsInt());
        }

        // 11 errors in 31 s are 21 a minute: the 11th is the last one sent
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + 31000 - SystemClock.elapsedRealtime()));
        // With boom as the first error, "error i" is the i-th error, so error 11 is the last one
        // sent and error 12 does not appear among the reports.
        for (int i = 2; i <= 12; i++) {
            log.logError(8, "error " + i);
        }
        log.logEvent("the end");
        TestSupport.idleUntil(() -> sent(server).contains("0 the end"));
        final List<String> sent = sent(server);
        // Compares only from error 11 onward, so earlier reports don't matter; codes come out as
        // JSON numbers.
        assertEquals("[8 error 11, -1001 Error rate (21 error per minute) is more then 20, 0 the end]",
                sent.subList(sent.indexOf("8 error 11"), sent.size()).toString());
    }

    private static List<String> sent(StandInAdServer server) {
        final List<JsonObject> reports = TestSupport.reports(server);
        // Ordered by each report's seq field rather than by the order the server stored them.
        reports.sort(Comparator.comparingInt(report -> report.get("seq").getAsInt()));
        final List<String> sent = new ArrayList<>();
        for (JsonObject report : reports) {
            sent.add(report.get("customEventCode") + " " + report.get("customEventMessage").getAsString());
        }
        return sent;
    }
}
