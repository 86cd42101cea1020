/*
 * Checks a first init with no saved config. Exactly one hello goes out, carrying the app key and
 * screen metrics. The state passes FetchingConfigOrCache but not FetchingConfig, and the hello
 * reply is saved to the config cache for a later process.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import by.pellevan.med.config.PersistentCache;
import by.pellevan.med.log.ServerLog;
import by.pellevan.standin.StandInAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    private StandInAdServer _server;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server, and tearDown stops it.
        _server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    /**
     * The cache that ConfigManager keeps the hello reply in, as a later process opens it.
     */
    static PersistentCache configCache() {
        return new PersistentCache("config", TestSupport.APP_KEY, new ServerLog(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
    }

    @Test
    public void initSendsHelloAndReachesConfigured() throws Exception {
        SayMed.init(TestSupport.config().build(), TestSupport.activity());
        TestSupport.idleUntil(() -> TestSupport.reached("Configured"));

        assertEquals(1, _server.getRequests("app/hello").size());
        assertEquals(TestSupport.APP_KEY, _server.getRequests("app/hello").get(0).get("appKey").getAsString());
        // The activity given to init gives the screen metrics.
        assertTrue(_server.getRequests("app/hello").get(0).getAsJsonObject("player").has("screenWidth"));
        // With no saved hello, init does not take the FetchingConfig path used when a cached reply
        // exists.
        assertFalse(TestSupport.reached("FetchingConfig"));
        assertTrue(TestSupport.reached("FetchingConfigOrCache"));
        // kept for the next process
        assertEquals("standin-app-1", configCache().getJsonObject("hello").getAsJsonArray("networks")
                .get(0).getAsJsonObject().get("appId").getAsString());
    }
}
