/*
 * Drives a rewarded and an interstitial fetch through the waterfalls served by StandInAdServer. It
 * then shows the rewarded ad, asks for the interstitial over it, clicks and closes the ad dialog
 * and pauses the SDK. It checks the line item reports that reach report/track, the callback order
 * recorded by TestSupport.Events, and that the second show never starts while the first is on
 * screen.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;

import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedTest {
    /**
     * Set at the start of the test, before reports() first reads from it.
     */
    private StandInAdServer _server;

    /**
     * Each report of report/track as "lineitemSid status", a custom one as "custom code".
     */
    private List<String> reports() {
        final List<String> reports = new ArrayList<>();
        for (JsonObject report : TestSupport.reports(_server)) {
            // Custom reports are told apart by having customEventCode; the status is appended as
            // its JSON text, so 100 shows as "100".
            reports.add(report.has("customEventCode") ? "custom " + report.get("customEventCode")
                    : report.get("lineitemSid").getAsString() + " " + report.get("status"));
        }
        return reports;
    }

    @Test
    public void rewardsBeforeDismissalIgnoresSecondShowAndReportsEachStep() throws Exception {
        _server = TestSupport.startServer();
        final TestSupport.Events events = new TestSupport.Events();
        TestSupport.initAndStart(TestSupport.config().withRewardedId("rewarded-main").withInterstitialId("interstitial-main").build());
        SayMed.addRewardedListener(events);
        SayMed.addInterstitialListener(events);
        SayMed.addLogPlugin(events);
        final long fetchedAt = SystemClock.uptimeMillis();
        SayMed.fetchRewarded();
        SayMed.fetchInterstitial();
        // Each entry pairs a line item sid with the status its report carries, in the form
        // reports() builds.
        TestSupport.idleUntil(() -> reports().containsAll(Arrays.asList("r-nofill 100", "r-nofill 102", "r-ready 101", "i-error 103", "i-ready 101")));
        // idleUntil moves the clock 50 ms per round, so this bounds the virtual time both fetches
        // took to 7 s.
        assertTrue(SystemClock.uptimeMillis() - fetchedAt <= 7000);
        assertTrue(SayMed.hasRewarded());

        SayMed.showRewarded();
        TestSupport.idleUntil(() -> events.has("onRewardedShown"));
        // Asked while the rewarded ad is on screen; the expected events show this ends in
        // onInterstitialShowFailed and never in onInterstitialShown.
        SayMed.showInterstitial();
        // Runs the posted show work before the first child of the latest dialog's content view is
        // clicked, which the expected events map to onRewardedClicked and the r-ready impression.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
        TestSupport.clickClose();
        SayMed.onPause();
        // The clock stands still, so only the pause can send the reports
        final List<String> sent = Arrays.asList("r-ready 200", "r-ready 400", "r-ready 301", "r-ready 201", "custom 1000");
        // Up to 500 rounds of idle without moving the clock, with 10 ms real sleeps, so about 5 s
        // of real time at most.
        for (int i = 0; i < 500 && !reports().containsAll(sent); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(reports().containsAll(sent));
        // Only the first eight names are compared, so callbacks arriving after the dismissal don't
        // affect the result.
        assertEquals(Arrays.asList("onRewardedReady", "onInterstitialReady", "onRewardedShown", "onInterstitialShowFailed",
                "onRewardedClicked", "logImpression r-ready", "onRewardedCompleted", "onRewardedDismissed"), events.names.subList(0, 8));
        assertFalse(events.has("onInterstitialShown"));
    }
}
