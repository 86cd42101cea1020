/*
 * Tests PersistentCache and Cache.isIntegral. Values written through edit(), a put per type and
 * apply() read back through the getter of that type, while a getter of another type gives null and
 * a null put leaves the key reading null. getMap returns JSON elements, with whole numbers as
 * integers and JSON text parsed. Each cache uses the application context, the name "test" and its
 * own prefix; a cache with prefix "mm" must add nothing to the map of prefix "m".
 */
package by.pellevan.med.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersistentCacheTest {
    private static PersistentCache cache(String prefix) {
        return new PersistentCache("test", prefix, new ServerLog(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachTypeReadsBackAndAnyOtherGivesNull() {
        final PersistentCache cache = cache("a");
        final JsonObject object = JsonParser.parseString("{\"k\":[1]}").getAsJsonObject();
        cache.edit().putBoolean("b", false).putInteger("i", 5).putLong("l", 6L).putString("s", "x")
                .putJsonObject("o", object).putBoolean("gone", true).apply();
        // A later null put makes "gone" read as null.
        cache.edit().putBoolean("gone", null).apply();

        assertEquals(Boolean.FALSE, cache.getBoolean("b"));
        assertEquals(Integer.valueOf(5), cache.getInteger("i"));
        assertEquals(Long.valueOf(6), cache.getLong("l"));
        assertEquals("x", cache.getString("s"));
        assertEquals(object, cache.getJsonObject("o"));
        assertNull(cache.getBoolean("gone"));
        // Wrong-type reads: the integer under "i" is not returned by getLong, nor the long under
        // "l" by getInteger.
        assertNull(cache.getLong("i"));
        assertNull(cache.getInteger("l"));
        assertNull(cache.getString("b"));
        assertNull(cache.getJsonObject("s"));
    }

    @Test
    public void jsonElementsKeepTheirTypeInTheMap() {
        final PersistentCache cache = cache("m");
        // 3.0 has no fraction and comes back as 3, 2.5 stays real, 2^70 stays a whole number, and
        // the string holding {"a":1} comes back as a JSON object.
        cache.edit().putJsonElement("int", new JsonPrimitive(3.0)).putJsonElement("real", new JsonPrimitive(2.5))
                .putJsonElement("big", new JsonPrimitive(0x1p70)).putJsonElement("array", JsonParser.parseString("[1,\"two\"]"))
                .putJsonElement("text", new JsonPrimitive("{\"a\":1}")).putJsonElement("yes", new JsonPrimitive(true)).apply();
        // A prefix that starts with "m"; its key "other" must not show up in the map of prefix
        // "m".
        cache("mm").edit().putString("other", "y").apply();

        final JsonObject map = new JsonObject();
        cache.getMap().forEach(map::add);
        assertEquals(JsonParser.parseString("{\"int\":3,\"real\":2.5,\"big\":1180591620717411303424,"
                + "\"array\":[1,\"two\"],\"text\":{\"a\":1},\"yes\":true}"), map);
        // A double with no fraction reads back as a long.
        assertEquals(Long.valueOf(3), cache.getLong("int"));
    }

    @Test
    public void isIntegralWhenNoFractionAndWithinLong() {
        assertTrue(Cache.isIntegral(3));
        assertTrue(Cache.isIntegral(-4.0));
        // The upper end of long passes, while 2^70 below has no fraction yet fails as beyond long.
        assertTrue(Cache.isIntegral(Long.MAX_VALUE));
        assertFalse(Cache.isIntegral(2.5));
        assertFalse(Cache.isIntegral(Double.NaN));
        assertFalse(Cache.isIntegral(Double.POSITIVE_INFINITY));
        assertFalse(Cache.isIntegral(0x1p70));
    }
}
