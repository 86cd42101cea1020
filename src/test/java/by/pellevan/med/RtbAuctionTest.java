/*
 * Checks the RTB path: init sends an rtb hello, start reaches Started, and fetching the
 * interstitial and rewarded placements makes the SDK notify the server of their auctions. One
 * notice must name auction-1 with status 1 and winner rtb-1, another auction-2 with status 2 and
 * no winner. Afterwards the interstitial-rtb waterfall in the registry must hold only rtb-plain.
 * The server is stopped in finally even when an assertion fails.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtbAuctionTest {
    @Test
    public void auctionsEndWithWinnerOrNoAdsAndLeavePlainItems() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        try {
            SayMed.init(TestSupport.config().withInterstitialId("interstitial-rtb").withRewardedId("rewarded-rtb").build(),
                    TestSupport.activity());
            // start is called only after the rtb hello has reached the server.
            TestSupport.idleUntil(() -> !server.getRequests("app/rtb/hello").isEmpty());
            SayMed.start();
            TestSupport.idleUntil(() -> TestSupport.reached("Started"));
            final TestSupport.Events events = new TestSupport.Events();
            SayMed.addInterstitialListener(events);
            SayMed.fetchInterstitial();
            SayMed.fetchRewarded();
            // The rewarded fetch has no listener, so its auction is seen only through the second
            // notify request.
            TestSupport.idleUntil(() -> events.has("onInterstitialReady") && server.getRequests("app/rtb/notify").size() >= 2);

            final List<JsonObject> notices = new ArrayList<>();
            for (JsonObject request : server.getRequests("app/rtb/notify")) {
                // Each notify request carries one rtbAuction object; the equality checks below
                // compare whole objects, so a notice with an extra field would not match.
                notices.add(request.getAsJsonObject("rtbAuction"));
            }
            assertTrue(notices.toString(), notices.contains(JsonParser.parseString(
                    "{\"sid\":\"auction-1\",\"status\":1,\"winLineItemSid\":\"rtb-1\"}")));
            assertTrue(notices.toString(), notices.contains(JsonParser.parseString("{\"sid\":\"auction-2\",\"status\":2}")));
            final List<String> left = new ArrayList<>();
            for (LineItem item : SayMedManager.getInstance().getRegistry().config.getWaterfall("interstitial-rtb").getLineItems()) {
                left.add(item.getId());
            }
            // Compared as the list's text, so order and count both matter: exactly one item,
            // rtb-plain, stays.
            assertEquals("[rtb-plain]", left.toString());
        } finally {
            server.stop();
        }
    }
}
