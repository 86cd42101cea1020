/*
 * Checks that an interstitial waterfall that fills nothing makes the SDK request it again with
 * isFailed set in the waterfall batch request. It must also send a report with status 500 and
 * custom code -200 for interstitial-nofill. No interstitial is left available.
 */
package by.pellevan.med;

import static org.junit.Assert.assertFalse;

import by.pellevan.standin.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterfallFailedTest {
    @Test
    public void noFillIsReportedAndAsksForTheWaterfallAsFailed() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        TestSupport.initAndStart(TestSupport.config().withInterstitialId("interstitial-nofill").build());
        SayMed.fetchInterstitial();
        // The batch requests are matched as text, so sid and isFailed must appear in this order
        // and form. String.valueOf gives a field's JSON text, so a missing one reads "null" and
        // the sid compares with its quotes.
        TestSupport.idleUntil(() -> server.getRequests("app/waterfall/batch_get").toString()
                .contains("{\"sid\":\"interstitial-nofill\",\"isFailed\":true}")
                && TestSupport.reports(server).stream().anyMatch(r -> r.get("status").getAsInt() == 500
                        && String.valueOf(r.get("customEventCode")).equals("-200")
                        && String.valueOf(r.get("waterfallSid")).equals("\"interstitial-nofill\"")));
        assertFalse(SayMed.hasInterstitial());
    }
}
