/*
 * Checks that fetchInterstitial and start called straight after init, before the SDK is
 * configured, still take effect. The SDK must reach Started with a single waterfall batch request
 * and then serve the earlier fetch, so the interstitial becomes ready.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.pellevan.standin.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startBeforeConfiguredFetchesWaterfallsThenRunsEarlierFetches() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        final TestSupport.Events events = new TestSupport.Events();
        SayMed.addInterstitialListener(events);
        SayMed.init(TestSupport.config().withInterstitialId("interstitial-main").build(), TestSupport.activity());
        // Made before configuration ends; the test expects it to run later rather than be dropped.
        SayMed.fetchInterstitial();
        SayMed.start();

        TestSupport.idleUntil(() -> events.has("onInterstitialReady"));
        assertTrue(TestSupport.reached("Started"));
        assertEquals(1, server.getRequests("app/waterfall/batch_get").size());
        assertTrue(SayMed.hasInterstitial());
    }
}
