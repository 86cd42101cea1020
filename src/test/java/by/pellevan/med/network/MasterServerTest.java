/*
 * Checks MasterServer's hello, consent, waterfall and failure paths against a StandInAdServer that
 * setUp starts fresh for each test and tearDown stops. The inner Client feeds MasterServer the app
 * key, activity and a fixed player from the test's mutable fields, so a test steers what is sent
 * by changing _appKey or _activity between calls. settle drives each request's future to its end,
 * and getRequests then reads back the bodies the server recorded.
 */
package by.pellevan.med.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.TestSupport;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.DownstreamConfig;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.view.Screen;
import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MasterServerTest {
    /**
     * Fresh for each test, so its recorded requests hold only this test's calls, indexed from 0 in
     * the order they were sent.
     */
    private StandInAdServer _server;
    /**
     * Client reads it on every call, so reassigning it switches the app for the next request, as
     * the hello test does with one MasterServer.
     */
    private String _appKey = TestSupport.APP_KEY;
    /**
     * Null until a test sets one; while it is null, getPlayer sends no screen and getActivity
     * gives null.
     */
    private Activity _activity;

    /**
     * What SayMedManager gives: the app key, and the player with screen metrics when an activity is there.
     */
    private final class Client implements RequestDataSource, ContextReference {
        @Override public String getAppKey() { return _appKey; }
        @Override public WeakReference<Activity> getWeakActivity() { return new WeakReference<>(_activity); }
        @Override public Activity getActivity() { return _activity; }
        @Override public Context getAppContext() { return RuntimeEnvironment.getApplication(); }

        @Override
        public PlayerRequest getPlayer() {
            // Stays null without an activity, which keeps screenWidth out of the player that is
            // sent.
            PlayerRequest.Screen screen = null;
            if (_activity != null) {
                final DisplayMetrics m = Screen.getMetrics(_activity);
                screen = new PlayerRequest.Screen(m.widthPixels, m.heightPixels, m.xdpi, m.ydpi);
            }
            // The locale de_DE makes StandInAdServer derive country DE, one of its GDPR countries.
            // The 1234 comes back as the stored consent timestamp because that server keeps a
            // positive timestamp it is sent instead of taking its clock.
            return new PlayerRequest(null, "p1", UserGdprConsent.Granted, 1234, "13", "Pixel", "s1", "de_DE", screen);
        }
    }

    @Before
    public void setUp() throws Exception {
        _server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    private MasterServer master() {
        // Each call makes a new Client and Registry, with the Client serving as both data source
        // and context reference, so MasterServers from separate calls share only the test's
        // fields.
        final Client client = new Client();
        final Registry registry = new Registry(client, client);
        return new MasterServer(client, registry.serverLog, registry);
    }

    /**
     * The value or the failure that the future settles with.
     */
    private static Object settle(Future<?> future) throws InterruptedException {
        // A one-slot array lets the anonymous mapping hand out either the value or the exception,
        // and idleUntil runs until that slot is filled.
        final Object[] out = new Object[1];
        future.then(new Mapping<Object, Void>() {
            @Override public Result<Void> map(Object value) { out[0] = value; return result(); }
            @Override public Result<Void> recover(Exception e) { out[0] = e; return result(); }
        });
        TestSupport.idleUntil(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void helloParsesPlayerNetworksAndConfigs() throws Exception {
        _activity = TestSupport.activity();
        final MasterServer master = master();
        // The hello sends back the consent that the server stored for this player.
        assertEquals(true, settle(master.changeGdprConsent(true)));
        final HelloResponse hello = (HelloResponse) settle(master.hello());

        final PlayerResponse player = hello.getPlayerResponse();
        assertTrue(player.isGdprApplicable());
        assertEquals("DE", player.getCountry());
        assertEquals(UserGdprConsent.Granted, player.getGdprConsent());
        assertEquals(1234, player.getGdprConsentTs());
        assertEquals(PluginNetwork.AdMob, hello.getNetworks().get(0).getNetwork());
        assertEquals("standin-app-1", hello.getNetworks().get(0).getJson().get("appId").getAsString());
        assertEquals(30000, (int) hello.getDownStreamConfig().getBannerRefreshIntervalMs());
        final JsonObject sent = _server.getRequests("app/hello").get(0);
        assertEquals(TestSupport.APP_KEY, sent.get("appKey").getAsString());
        // The width in the recorded body equals the activity's metrics, the same values getPlayer
        // put into the Screen.
        assertEquals(Screen.getMetrics(_activity).widthPixels, sent.getAsJsonObject("player").get("screenWidth").getAsInt());

        // Without an activity no screen metrics go; a forced applicability overrides the server's.
        _activity = null;
        // The property is cleared in finally, so a failing assertion cannot leave the override in
        // place for later hellos or tests.
        System.setProperty("saymed.forceGdprApplicable", "false");
        try {
            assertFalse(((HelloResponse) settle(master.hello())).getPlayerResponse().isGdprApplicable());
        } finally {
            System.clearProperty("saymed.forceGdprApplicable");
        }
        // Index 1 is the second hello, the one sent while _activity was null.
        assertFalse(_server.getRequests("app/hello").get(1).getAsJsonObject("player").has("screenWidth"));

        // Configs set to null fall back to the Nil config.
        _appKey = "no-configs-app";
        assertSame(DownstreamConfig.Nil, ((HelloResponse) settle(master.hello())).getDownStreamConfig());
    }

    @Test
    public void waterfallsComeBackParsedSkippingABadLineItem() throws Exception {
        // Both sids go in one batch request, and the response keeps their order, with the banner
        // first.
        final WaterfallResponse response = (WaterfallResponse) settle(master().getWaterfalls(Arrays.asList(
                WaterfallRequest.initial("banner-main"), WaterfallRequest.initial("interstitial-broken"))));

        final List<WaterfallResponse.ParsedWaterfall> waterfalls = response.getWaterfalls();
        assertEquals(2, waterfalls.size());
        final WaterfallData banner = waterfalls.get(0).getWaterfall();
        assertEquals("banner-main", banner.getId());
        assertEquals("b-1", banner.getLineItems().get(1).getId());
        assertEquals(2, banner.getLineItems().size());
        final WaterfallData broken = waterfalls.get(1).getWaterfall();
        // StandInAdServer passes line items through unchanged, so dropping the invalid one and
        // logging it happens on the client side; the waterfall survives with its one good item.
        assertEquals(1, broken.getLineItems().size());
        assertEquals("good-1", broken.getLineItems().get(0).getId());
        assertTrue(TestSupport.logged("Invalid line item in waterfall interstitial-broken"));
    }

    @Test
    public void failuresRejectWithNetworkExceptions() throws Exception {
        _appKey = "no-such-app";
        final Object badKey = settle(master().hello());
        // StandInAdServer answers an unknown appKey with status 400 and an error field; the
        // exception's message carries both the code in parentheses and that text.
        assertTrue(badKey instanceof BadResponseCodeException);
        assertTrue(((Exception) badKey).getMessage().contains("(400)"));
        assertTrue(((Exception) badKey).getMessage().contains("Unknown appKey: no-such-app"));

        // Port 0 takes a free port, and stopping the server at once leaves nothing listening
        // there. Pointing saymed.server at that port then gives a connection failure, which
        // surfaces as ExpectedNetworkException.
        final StandInAdServer gone = StandInAdServer.start(0);
        gone.stop();
        System.setProperty("saymed.server", "http://127.0.0.1:" + gone.getPort());
        assertTrue(settle(master().hello()) instanceof ExpectedNetworkException);
    }
}
