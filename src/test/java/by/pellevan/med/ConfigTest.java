/*
 * Checks that the configured ids, device id and log level reach the places that use them. The
 * first batch request lists the three ad ids in order, hello sends the device id as the player's
 * idfa, and a log level of Error hides warnings.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import by.pellevan.med.log.ConsoleLog;
import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @Test
    public void idsLevelAndDeviceIdReachTheirUsers() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        SayMed.init(TestSupport.config().withBannerId("banner-main").withInterstitialId("interstitial-main")
                .withRewardedId("rewarded-main").withDeviceId("device-7").withLogLevel(LogLevel.Error).build(), TestSupport.activity());
        SayMed.start();
        // Waits until start has sent its first waterfall batch.
        TestSupport.idleUntil(() -> !server.getRequests("app/waterfall/batch_get").isEmpty());

        final JsonArray waterfalls = server.getRequests("app/waterfall/batch_get").get(0).getAsJsonArray("waterfalls");
        // On this first batch, each waterfall request carries only its sid.
        assertEquals("[{\"sid\":\"banner-main\"},{\"sid\":\"interstitial-main\"},{\"sid\":\"rewarded-main\"}]", waterfalls.toString());
        assertEquals("device-7", server.getRequests("app/hello").get(0).getAsJsonObject("player").get("idfa").getAsString());
        ConsoleLog.log(LogLevel.Warning, "a warning");
        ConsoleLog.log(LogLevel.Error, "an error");
        // Warning is below the Error level, so it is not logged.
        assertFalse(TestSupport.logged("a warning"));
        assertTrue(TestSupport.logged("an error"));
    }
}
