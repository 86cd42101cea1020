/*
 * Checks consent handling. A grant made before init becomes current as soon as init runs. Whether
 * GDPR applies stays null until the server replies. Grant and revoke each send the player's
 * consent code and a current timestamp.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import by.pellevan.standin.StandInAdServer;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
    private StandInAdServer _server;

    @Test
    public void consentChangesAtOnceAndReachesTheServer() throws Exception {
        _server = TestSupport.startServer();
        Locale.setDefault(Locale.GERMANY);
        SayMed.grantGdprConsent();
        shadowOf(Looper.getMainLooper()).idle();
        // Before init the grant doesn't show yet; it is applied once init runs.
        assertEquals(UserGdprConsent.Unknown, SayMed.getCurrentGdprConsent());

        SayMed.init(TestSupport.config().build(), TestSupport.activity());
        assertEquals(UserGdprConsent.Granted, SayMed.getCurrentGdprConsent());
        assertNull(SayMed.isGdprApplicable());
        TestSupport.idleUntil(() -> TestSupport.reached("Configured"));
        assertEquals(Boolean.TRUE, SayMed.isGdprApplicable());
        // Granted is sent as 1 and revoked as 2.
        assertSent("app/grant_gdpr", 1);

        SayMed.revokeGdprConsent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UserGdprConsent.Revoked, SayMed.getCurrentGdprConsent());
        assertSent("app/deny_gdpr", 2);
    }

    private void assertSent(String command, int consent) throws Exception {
        TestSupport.idleUntil(() -> !_server.getRequests(command).isEmpty());
        final JsonObject player = _server.getRequests(command).get(0).getAsJsonObject("player");
        assertEquals(consent, player.get("gdprConsent").getAsInt());
        // The timestamp is in seconds and must be within 100 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - player.get("gdprConsentTs").getAsLong()) < 100);
    }
}
