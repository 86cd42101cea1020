/*
 * Checks the banner's whole path under Robolectric. A fetched banner is added to the activity's
 * content at the requested edge and moves when the position changes. It is not replaced while the
 * app is paused, is replaced on resume, and is removed by hideBanner after a click event.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private static int edge(View banner) {
        // Keeps only the vertical part of the gravity, so TOP and BOTTOM compare cleanly.
        return ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsAtEdgeRefreshesInForegroundHidesAndClicks() throws Exception {
        TestSupport.startServer();
        final TestSupport.Events events = new TestSupport.Events();
        final ViewGroup content = TestSupport.initAndStart(TestSupport.config().withBannerId("banner-main").build())
                .findViewById(android.R.id.content);
        SayMed.addBannerListener(events);
        SayMed.fetchBanner();
        SayMed.showBanner(BannerPosition.Top);
        TestSupport.idleUntil(() -> content.getChildCount() == 1);
        final View first = content.getChildAt(0);
        assertEquals(Gravity.TOP, edge(first));
        SayMed.showBanner(BannerPosition.Bottom);
        // After 29 s in the foreground the same view is still there, now moved to the bottom edge
        // rather than recreated.
        idleFor(29000);
        assertSame(first, content.getChildAt(0));
        assertEquals(Gravity.BOTTOM, edge(first));

        // Time spent paused must not swap the view.
        SayMed.onPause();
        idleFor(2000);
        assertSame(first, content.getChildAt(0));
        SayMed.onResume();
        // A zero-length idle runs what is already queued, and here that brings in a replacement
        // banner.
        idleFor(0);
        final View second = content.getChildAt(0);
        assertNotSame(first, second);
        assertEquals(1, content.getChildCount());
        assertEquals(Gravity.BOTTOM, edge(second));

        second.performClick();
        SayMed.hideBanner();
        idleFor(0);
        assertEquals(0, content.getChildCount());
        assertTrue(events.has("onBannerClicked"));
    }
}
