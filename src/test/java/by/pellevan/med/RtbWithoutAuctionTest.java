/*
 * Checks that an rtb line item from a cached interstitial waterfall is still attempted and
 * reported when the SDK starts from its cache with no server reachable. The cache is seeded with a
 * hello and a waterfall whose only item is rtb-1. init and start run against a closed port until
 * Started. Only then is the server opened on that port to collect reports. The test passes once
 * the interstitial is ready and a report with custom code -400 for rtb-1 arrives.
 */
package by.pellevan.med;

import android.app.Activity;

import by.pellevan.med.config.PersistentCache;
import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtbWithoutAuctionTest {
    /**
     * Gson's parseString reads leniently, so it accepts the single-quoted JSON written below.
     */
    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void rtbItemOfACachedWaterfallIsLoggedAndAttempted() throws Exception {
        final StandInAdServer closed = TestSupport.startServer();
        final int port = closed.getPort();
        closed.stop();
        // The same activity serves as context both for the cache written below, under the name
        // "config" and prefix APP_KEY, and for init.
        final Activity activity = TestSupport.activity();
        // As an earlier run left it; the auction ended with that run.
        new PersistentCache("config", TestSupport.APP_KEY, null, activity).edit()
                .putJsonObject("hello", json("{'player':{'isGdprApplicable':false},'networks':[{'networkId':1,'appId':'standin-app-1'}]}"))
                .putJsonObject("waterfall/interstitial-rtb", json("{'sid':'interstitial-rtb','rtbAuctionId':'auction-1','lineItems':[{'sayMed':"
                        + "{'sid':'rtb-1','adType':2,'networkId':1,'placementId':'rtb-int'},'moPub':{'cpm':500,'precision':'exact'},'rtbOrder':{'adm':'t'}}]}"))
                .apply();
        SayMed.init(TestSupport.config().withInterstitialId("interstitial-rtb").build(), activity);
        SayMed.start();
        TestSupport.idleUntil(() -> TestSupport.reached("Started"));
        // Up only now, after the start from the cache, to hear the reports.
        final StandInAdServer server = StandInAdServer.start(port);
        try {
            final TestSupport.Events events = new TestSupport.Events();
            SayMed.addInterstitialListener(events);
            SayMed.fetchInterstitial();
            // The report must carry both the code -400 and the lineitemSid rtb-1; reports without
            // customEventCode are skipped before getAsInt is reached.
            TestSupport.idleUntil(() -> events.has("onInterstitialReady") && TestSupport.reports(server).stream().anyMatch(
                    r -> r.has("customEventCode") && r.get("customEventCode").getAsInt() == -400 && r.get("lineitemSid").getAsString().equals("rtb-1")));
        } finally {
            server.stop();
        }
    }
}
