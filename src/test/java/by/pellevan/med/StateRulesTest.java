/*
 * Checks the order of the SDK's states and how early calls are handled. Two starts and a show come
 * before init, and a second init comes during FetchingConfigOrCache. After a wait for Started, the
 * states are read back from the log lines beginning "SayMed sdk becomes ". Exactly one hello and
 * one waterfall batch request must reach the server.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import by.pellevan.standin.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateRulesTest {
    @Test
    public void statesFollowInOrderAndEarlyCallsWaitFailOrAreIgnored() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        final TestSupport.Events events = new TestSupport.Events();
        SayMed.addInterstitialListener(events);
        // both starts wait for Configured, where the second finds FetchingWaterfall; a show fails at once
        SayMed.start();
        SayMed.start();
        SayMed.showInterstitial();
        shadowOf(Looper.getMainLooper()).idle();
        // Compared as text, so this must be the only callback recorded.
        assertEquals("[onInterstitialShowFailed]", events.names.toString());

        final SayMedConfig config = TestSupport.config().withInterstitialId("interstitial-main").build();
        final Activity activity = TestSupport.activity();
        SayMed.init(config, activity);
        SayMed.init(config, activity); // ignored
        TestSupport.idleUntil(() -> TestSupport.reached("Started"));

        final List<String> states = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("SayMed sdk becomes ")) {
                // 19 is the length of "SayMed sdk becomes ", so the rest of the message is the
                // state name.
                states.add(item.msg.substring(19));
            }
        }
        assertEquals("[FetchingConfigOrCache, Configured, FetchingWaterfall, Started]", states.toString());
        assertTrue(TestSupport.logged("Can't call method 'init' in FetchingConfigOrCache state"));
        assertTrue(TestSupport.logged("Can't call method 'start' in FetchingWaterfall state"));
        // One hello despite two inits, and one batch request despite two starts.
        assertEquals(1, server.getRequests("app/hello").size());
        assertEquals(1, server.getRequests("app/waterfall/batch_get").size());
    }
}
