/*
 * Checks that the SDK holds back its hello while no network is active and sends it once a
 * connectivity broadcast reports a connection. After init with a null active network, the main
 * looper's clock is moved about ten seconds and no hello may reach the server. A connected Wi-Fi
 * network is then installed and broadcast, and the test waits for the Configured state and expects
 * exactly one hello.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import by.pellevan.standin.StandInAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Test
    public void helloWaitsForTheConnectedBroadcast() throws Exception {
        final StandInAdServer server = TestSupport.startServer();
        // startServer sets this property to true, so it is cleared only after that call.
        System.clearProperty("saymed.testAlwaysOnline");
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        SayMed.init(TestSupport.config().build(), TestSupport.activity());
        // 100 rounds of 100 ms move the looper's virtual clock about 10 s forward; the short real
        // sleeps let work on other threads post back.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(server.getRequests("app/hello").isEmpty());

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The network info is set before the broadcast, so anything reading the active network on
        // receipt sees Wi-Fi connected.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        TestSupport.idleUntil(() -> TestSupport.reached("Configured"));
        assertEquals(1, server.getRequests("app/hello").size());
    }
}
