/*
 * Walks an interstitial through its life. A show before start or before a fetch fails, and a fetch
 * leads to a ready ad. Showing it logs its impression, and closing it fetches again with the shown
 * item as latestLineItemSid. Stopping fetching lets a last show finish without another ready.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.pellevan.standin.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Test
    public void walksToReadyItemShowsClosesAndFetchesAgain() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        final TestSupport.Events events = new TestSupport.Events();
        SayMed.addInterstitialListener(events);
        SayMed.addLogPlugin(events);
        SayMed.init(TestSupport.config().withInterstitialId("interstitial-main").build(), TestSupport.activity());
        // Before start this show fails, which gives the first onInterstitialShowFailed.
        SayMed.showInterstitial();
        SayMed.start();
        TestSupport.idleUntil(() -> TestSupport.reached("Started"));
        // After start but before any fetch, this second show also fails.
        SayMed.showInterstitial();
        SayMed.fetchInterstitial();
        TestSupport.idleUntil(SayMed::hasInterstitial);
        SayMed.showInterstitial();
        TestSupport.idleUntil(() -> events.has("onInterstitialShown"));
        TestSupport.clickClose();
        // Waits for the fetch after dismissal, whose batch request names the item just shown.
        TestSupport.idleUntil(() -> events.count("onInterstitialReady") == 2 && server.getRequests("app/waterfall/batch_get")
                .toString().contains("{\"sid\":\"interstitial-main\",\"latestLineItemSid\":\"i-ready\"}"));
        assertEquals(Arrays.asList("onInterstitialShowFailed", "onInterstitialShowFailed", "onInterstitialReady",
                "logImpression i-ready", "onInterstitialShown", "onInterstitialDismissed", "onInterstitialReady"), events.names);

        SayMed.showInterstitial();
        // Called right after show, so this show still runs but no new ad is fetched after it.
        SayMed.stopInterstitialFetching();
        TestSupport.idleUntil(() -> events.count("onInterstitialShown") == 2);
        TestSupport.clickClose();
        // Five seconds give any late fetch time to land; the ready count must stay at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, events.count("onInterstitialDismissed"));
        assertEquals(2, events.count("onInterstitialReady"));
        assertFalse(SayMed.hasInterstitial());
    }
}
