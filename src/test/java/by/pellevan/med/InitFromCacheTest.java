/*
 * Checks that a hello reply saved by an earlier process lets init reach Configured by way of the
 * FetchingConfig state, while one hello is still sent to the server.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitFromCacheTest {
    @Test
    public void aKeptHelloLeadsToConfiguredThroughFetchingConfig() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        // what an earlier process left
        InitTest.configCache().edit().putJsonObject("hello", JsonParser.parseString(
                "{\"player\":{\"isGdprApplicable\":false},\"networks\":[{\"networkId\":1,\"appId\":\"standin-app-1\"}]}")
                .getAsJsonObject()).apply();

        SayMed.init(TestSupport.config().build(), TestSupport.activity());
        TestSupport.idleUntil(() -> TestSupport.reached("Configured"));

        assertTrue(TestSupport.reached("FetchingConfig"));
        assertEquals(1, server.getRequests("app/hello").size());
    }
}
