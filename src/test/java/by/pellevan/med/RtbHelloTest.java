/*
 * Checks that a failed rtb hello is retried about 4 s later and that the retry carries one token.
 * A server is started and stopped to get a port that refuses connections during init, and the
 * looper runs without moving time while the first hello fails. The server is then restarted on the
 * same port, the virtual time until its first hello is measured, and the test waits past 6 s to
 * see that no second hello arrives.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RtbHelloTest {
    @Test
    public void tokenGoesInOneHelloAndAgain4sAfterAFailure() throws Exception {
        final StandInAdServer closed = TestSupport.startServer();
        final int port = closed.getPort();
        closed.stop();
        SayMed.init(TestSupport.config().build(), TestSupport.activity());
        final long start = SystemClock.uptimeMillis();
        // These 20 ms are part of the 4020 named below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The clock stands while the hello fails on the closed port: its retry is due at start + 4020.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        final StandInAdServer server = StandInAdServer.start(port);
        try {
            TestSupport.idleUntil(() -> !server.getRequests("app/rtb/hello").isEmpty());
            final long waited = SystemClock.uptimeMillis() - start;
            // The upper bound leaves room for the 50 ms steps idleUntil takes past the due time.
            assertTrue("waited " + waited, waited >= 4020 && waited < 4500);
            TestSupport.idleUntil(() -> SystemClock.uptimeMillis() - start > 6000);
            final List<JsonObject> hellos = server.getRequests("app/rtb/hello");
            assertEquals(1, hellos.size());
            final JsonObject rtb = hellos.get(0).getAsJsonObject("rtb");
            // The rtb object holds a single entry, keyed "1", whose value must start with
            // standin-token-.
            assertEquals(1, rtb.size());
            assertTrue(rtb.get("1").getAsString().startsWith("standin-token-"));
        } finally {
            server.stop();
        }
    }
}
