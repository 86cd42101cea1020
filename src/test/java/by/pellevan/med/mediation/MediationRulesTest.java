/*
 * Tests three mediation parts in isolation on the main looper's virtual clock. WaterfallBus must
 * deliver a click on its handler's thread, by ascending priority and in add order within one
 * priority, and keep going past a listener that throws. SuspiciousNetworkGuard must log a fetch
 * unanswered after 30 s and a show not started after 10 s, but nothing for items that answered or
 * started. A Registry's init manager must report adapter init only once it has a usable hello and
 * a start, in either order.
 */
package by.pellevan.med.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.TestSupport;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.SuspiciousNetworkGuard;
import by.pellevan.med.config.DownstreamConfig;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.HelloResponse;
import by.pellevan.med.network.PluginInitConfig;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediationRulesTest {
    /**
     * One shared instance so the log check can find this exact throwable.
     */
    private static final RuntimeException FAILURE = new RuntimeException("listener fails");

    private static LineItem item(String id) {
        // All items are AdMob interstitials in waterfall "w" with placement "p"; only the id
        // differs, and the guard's log lines show it before " of".
        return new LineItem(id, "w", AdType.Interstitial, PluginNetwork.AdMob, "p", 100, "exact", new JsonObject(), new JsonObject());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A null name makes the listener throw FAILURE; otherwise it records the name, marked when not
     * called on the main looper.
     */
    private static WaterfallBus.Listener recorder(final String name, final List<String> heard) {
        return new WaterfallBus.Listener() {
            @Override
            public void onClick(LineItem lineItem) {
                if (name == null) {
                    throw FAILURE;
                }
                heard.add(Looper.myLooper() == Looper.getMainLooper() ? name : name + " off the main thread");
            }
        };
    }

    @Test
    public void busFiresByPriorityOnItsThreadPastAThrowingListener() throws Exception {
        final WaterfallBus bus = new WaterfallBus(new MedHandler(Looper.getMainLooper()), new ServerLog(Looper.getMainLooper()));
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        final WaterfallBus.Listener first = recorder("first", heard);
        bus.addListener(1, recorder("late", heard));
        bus.addListener(0, first);
        bus.addListener(0, recorder(null, heard));
        bus.addListener(0, recorder("second", heard));
        // Adding a known listener again at priority 2 changes nothing, so first stays at priority
        // 0 ahead of second.
        bus.addListener(2, first); // already added: stays first
        // Fired from another thread; delivery is posted, so nothing is heard until the looper
        // runs.
        final Thread thread = new Thread(() -> bus.onClick(item("a")));
        thread.start();
        thread.join();
        assertTrue(heard.isEmpty());
        // idleFor(0) runs the tasks already due without moving the clock.
        idleFor(0);
        assertEquals(Arrays.asList("first", "second", "late"), heard);
        // The throwing listener's exception is logged, while the listeners after it still ran.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.throwable == FAILURE));
    }

    @Test
    public void guardLogsAFetchUnansweredFor30sAndAShowNotStartedIn10s() {
        final SuspiciousNetworkGuard guard = new SuspiciousNetworkGuard(new ServerLog(Looper.getMainLooper()));
        final LineItem answered = item("answered");
        final LineItem started = item("started");
        guard.onItemAttempt(answered);
        guard.onItemAttempt(item("silent"));
        guard.onShowRequested(started);
        guard.onShowRequested(item("stuck"));
        // At 9990 ms no deadline has passed; answering and starting now clears those two items.
        idleFor(9990);
        guard.onItemReady(answered);
        guard.onShowStarted(started);
        assertFalse(TestSupport.logged("stuck of"));
        // At 10 000 ms the show of "stuck" is due and logged.
        idleFor(10);
        assertTrue(TestSupport.logged("Show not started in 10 s by LineItem Interstitial (admob p) stuck of"));
        // At 29 990 ms the fetch of "silent", due at 30 s, is not yet logged.
        idleFor(19990);
        assertFalse(TestSupport.logged("silent of"));
        idleFor(10);
        assertTrue(TestSupport.logged("No fetch answer in 30 s from LineItem Interstitial (admob p) silent of"));
        // Well past both limits, the items that answered or started are still never logged.
        idleFor(60000);
        assertFalse(TestSupport.logged("answered of") || TestSupport.logged("started of"));
    }

    private static HelloResponse hello(String appId) {
        final JsonObject network = new JsonObject();
        network.addProperty("appId", appId);
        // Only the network list is set; the remaining parts are null or DownstreamConfig.Nil.
        return new HelloResponse(null, null, Collections.singletonList(new PluginInitConfig(PluginNetwork.AdMob, network)),
                DownstreamConfig.Nil, null);
    }

    @Test
    public void adapterInitWaitsForConfigurationAndStart() {
        final List<Boolean> finished = new ArrayList<>();
        // Two registries cover the two orders: start before config, and config before start.
        final Registry startedFirst = new Registry(null, null);
        final Registry configuredFirst = new Registry(null, null);
        startedFirst.initManager.init();
        // Registered before start and config, so it has to wait for both.
        startedFirst.initManager.runWhenInitFinished(PluginNetwork.AdMob, finished::add);
        startedFirst.initManager.start();
        // a hello without the network's config leaves it waiting
        startedFirst.initManager.onConfigUpdated();
        // an empty appId makes the stand-in's init fail
        configuredFirst.config.setHello(hello(""));
        configuredFirst.initManager.init();
        configuredFirst.initManager.onConfigUpdated();
        // Registered after the config arrived but before start, so it waits too.
        configuredFirst.initManager.runWhenInitFinished(PluginNetwork.AdMob, finished::add);
        idleFor(0);
        // Neither registry has both a start and a config for AdMob yet, so no callback ran.
        assertTrue(finished.isEmpty());

        // configuredFirst now has both, and its empty appId makes init finish with false;
        // startedFirst then gets a usable appId and finishes with true.
        configuredFirst.initManager.start();
        startedFirst.config.setHello(hello("standin-app-1"));
        startedFirst.initManager.onConfigUpdated();
        idleFor(0);
        // Both callbacks run at idleFor(0), in the order the two registries got their last piece.
        assertEquals(Arrays.asList(false, true), finished);
        startedFirst.initManager.runWhenInitFinished(PluginNetwork.AdMob, finished::add);
        // With init already finished, a new registration is called at once, without running the
        // looper.
        assertEquals(Arrays.asList(false, true, true), finished);
    }
}
