package by.pellevan.med;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import by.pellevan.standin.StandInAdServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the SDK as an app does, against the stand-in ad server on this machine.
 */
public final class TestSupport {
    public static final String APP_KEY = "demo-app";

    /**
     * Starts the stand-in server on a free port and points the SDK at it.
     */
    public static StandInAdServer startServer() throws Exception {
        final StandInAdServer server = StandInAdServer.start(0);
        System.setProperty("saymed.server", "http://127.0.0.1:" + server.getPort());
        System.setProperty("saymed.testAlwaysOnline", "true");
        System.setProperty("saymed.startLog", "true");
        return server;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static SayMedConfig.Builder config() {
        return new SayMedConfig.Builder(APP_KEY).withLogLevel(LogLevel.Info);
    }

    /**
     * Runs the main looper, with the clock going on, until the condition holds or about 15 s of real
     * time are over.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static boolean reached(String state) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (("SayMed sdk becomes " + state).equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * init and start, waiting until the SDK is Started.
     */
    public static Activity initAndStart(SayMedConfig config) throws InterruptedException {
        final Activity activity = activity();
        SayMed.init(config, activity);
        SayMed.start();
        idleUntil(() -> reached("Started"));
        return activity;
    }
}
