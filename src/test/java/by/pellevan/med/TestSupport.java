/*
 * Gives the tests a shared way to run the SDK under Robolectric against StandInAdServer on the
 * loopback address. startServer sets system properties for the server URL and the always-online
 * and start-log switches; tests call it before init. idleUntil advances the main looper until a
 * condition holds, and reached and logged read ShadowLog to follow state changes. reports flattens
 * what the server got on report/track, clickClose taps the ad dialog, and Events collects listener
 * and log callbacks by name.
 */
package by.pellevan.med;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the SDK as an app does, against the stand-in ad server on this machine.
 */
public final class TestSupport {
    /**
     * Used by config() and as the prefix of the cache RtbWithoutAuctionTest seeds.
     */
    public static final String APP_KEY = "demo-app";

    /**
     * Starts the stand-in server on a free port and points the SDK at it.
     */
    public static StandInAdServer startServer() throws Exception {
        // Port 0 lets the server take any free port, read back through getPort.
        final StandInAdServer server = StandInAdServer.start(0);
        System.setProperty("saymed.server", "http://127.0.0.1:" + server.getPort());
        // OfflineTest clears this one after the call so that its shadowed network state applies.
        System.setProperty("saymed.testAlwaysOnline", "true");
        System.setProperty("saymed.startLog", "true");
        return server;
    }

    public static Activity activity() {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    public static SayMedConfig.Builder config() {
        // Each test builds on this builder and adds its own placement ids.
        return new SayMedConfig.Builder(APP_KEY).withLogLevel(LogLevel.Info);
    }

    /**
     * Runs the main looper, with the clock going on, until the condition holds or about 15 s of real
     * time are over.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the virtual clock 50 ms, so the loop can cover up to 50 s of SDK time;
        // the real sleep lets work on other threads post back to the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition first met on the last round passes and
        // one never met fails the test.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Substring match; log items without a message are skipped.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static boolean reached(String state) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Whole-message match, so "Started" does not match a longer state name beginning with
            // it.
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

    /**
     * Every report of report/track so far, custom and line item ones, oldest first.
     */
    public static List<JsonObject> reports(StandInAdServer server) {
        final List<JsonObject> reports = new ArrayList<>();
        for (JsonObject request : server.getRequests("app/report/track")) {
            // Each request body holds a reports array; request order is kept, then array order
            // within a request.
            for (JsonElement report : request.getAsJsonArray("reports")) {
                reports.add(report.getAsJsonObject());
            }
        }
        return reports;
    }

    /**
     * Taps the Close button of the ad dialog shown last.
     */
    public static void clickClose() {
        final ArrayList<View> found = new ArrayList<>();
        // Collects views whose text contains "Close"; if none is found, get(0) throws.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, "Close", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Records what the SDK tells the app, by callback name.
     */
    public static final class Events implements InterstitialListener, RewardedListener, BannerListener, LogPlugin {
        /**
         * Synchronized so that adds from SDK threads and reads from the test thread do not
         * interleave.
         */
        public final List<String> names = Collections.synchronizedList(new ArrayList<String>());

        public boolean has(String name) {
            return names.contains(name);
        }

        public int count(String name) {
            return Collections.frequency(names, name);
        }

        @Override public void onInterstitialReady() { names.add("onInterstitialReady"); }
        @Override public void onInterstitialShown() { names.add("onInterstitialShown"); }
        /**
         * The reason is dropped; only the callback name is kept.
         */
        @Override public void onInterstitialShowFailed(String reason) { names.add("onInterstitialShowFailed"); }
        @Override public void onInterstitialClicked() { names.add("onInterstitialClicked"); }
        @Override public void onInterstitialDismissed() { names.add("onInterstitialDismissed"); }
        @Override public void onRewardedReady() { names.add("onRewardedReady"); }
        @Override public void onRewardedShown() { names.add("onRewardedShown"); }
        @Override public void onRewardedShowFailed(String reason) { names.add("onRewardedShowFailed"); }
        @Override public void onRewardedClicked() { names.add("onRewardedClicked"); }
        @Override public void onRewardedCompleted() { names.add("onRewardedCompleted"); }
        @Override public void onRewardedDismissed() { names.add("onRewardedDismissed"); }
        @Override public void onBannerReady() { names.add("onBannerReady"); }
        @Override public void onBannerShown() { names.add("onBannerShown"); }
        @Override public void onBannerClicked() { names.add("onBannerClicked"); }
        /**
         * Recorded with the line item id, e.g. "logImpression r-ready".
         */
        @Override public void logImpression(LineItem lineItem) { names.add("logImpression " + lineItem.getId()); }
    }
}
