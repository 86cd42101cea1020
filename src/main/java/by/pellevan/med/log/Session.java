/*
 * Supplies the session id and sequence number stamped on every report. The id is fetched once,
 * lazily, by reflection, or else made of 16 random letters and digits, and then kept for the
 * process. The sequence is one counter shared by all callers.
 */
package by.pellevan.med.log;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

public final class Session {
    private static volatile String _sessionId = null;
    /**
     * Shared by both report builders, so sequence numbers are unique and rising across both kinds
     * of report.
     */
    private static final AtomicInteger _seq = new AtomicInteger(0);

    private static String generateRandomSessionId() {
        StringBuilder sessionBuilder = new StringBuilder();
        // Sixty-two symbols; Math.random times the length truncates to an index from 0 to 61.
        final String letters = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890";
        for (int index = 0; index < 16; ++ index) {
            sessionBuilder.append(letters.charAt((int)(Math.random() * letters.length())));
        }
        return sessionBuilder.toString();
    }

    public static int getNextSeq() {
        // The first call returns 1.
        return _seq.addAndGet(1);
    }

    public static String getSessionId() {
        // Double-checked locking: the volatile field makes an id set inside the lock visible to
        // readers that skip the lock.
        if (_sessionId == null) {
            synchronized (Session.class) {
                if (_sessionId == null) {
                    _sessionId = tryGetSayKitSessionId();
                }
                if (_sessionId == null) {
                    _sessionId = generateRandomSessionId();
                }
            }
        }
        return _sessionId;
    }

    // Looks up the session id of SayKit by reflection, if SayKit is present.
    private static String tryGetSayKitSessionId() {
        try {
            Class<?> eventsKlass = Class.forName("by.pellevan.SayKitEvents");
            Method getInstanceMethod = eventsKlass.getDeclaredMethod("getInstance");
            getInstanceMethod.setAccessible(true);
            Method getSessionIdMethod = eventsKlass.getDeclaredMethod("getSession");
            getSessionIdMethod.setAccessible(true);
            final Object eventsInstance = getInstanceMethod.invoke(null);
            synchronized (eventsInstance) {
                return (String) getSessionIdMethod.invoke(eventsInstance);
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
