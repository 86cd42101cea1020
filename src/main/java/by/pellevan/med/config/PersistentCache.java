/*
 * Stores cache values in a private SharedPreferences file and puts every key under a prefix, so
 * several caches can share one file without colliding. Reads go through typed getters, which
 * return null when a key is absent or holds another type, and log a type mismatch to the server
 * log. Writes go through an Editor whose changes take effect only after apply. Objects and arrays
 * are stored as JSON text and numbers as long or float, and getMap turns the prefixed entries back
 * into JsonElements, reparsing strings that begin with a brace or bracket.
 */
package by.pellevan.med.config;

import android.content.Context;
import android.content.SharedPreferences;

import by.pellevan.med.LogLevel;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.Map;

public final class PersistentCache implements CacheInterface {

    @SuppressWarnings("deprecation")
    private static final JsonParser parser = new JsonParser();

    private final SharedPreferences _prefs;
    private final String _prefix;
    private final ServerLog _serverLog;

    public PersistentCache(String name, String prefix, ServerLog serverLog, Context context)
    {
        // The slash separator means prefix "ads" turns key "x" into "ads/x", and getMap later
        // strips exactly that prefix length.
        _prefix = prefix + "/";
        _serverLog = serverLog;
        // The file name depends on name alone, so caches with the same name but different prefixes
        // share one file and are kept apart only by the key prefix.
        _prefs = context.getSharedPreferences("SayMed-" + name, Context.MODE_PRIVATE);
    }

    private static boolean isNull(JsonElement el) {
        return el == null || el.isJsonNull();
    }

    /**
     * Turns a raw preference value into a JsonElement, or into null for other types such as a
     * string set, and getMap skips those nulls. A string "[1,2]" becomes a JsonArray, while "{bad"
     * fails to parse, is logged locally and is kept as a string primitive.
     */
    private JsonElement toJsonElOpt(Object obj)
    {
        if(obj instanceof String)
        {
            String str = (String) obj;
            // Only the first character is checked, so a string like "[not json" still gets a parse
            // attempt.
            if(str.startsWith("{") || str.startsWith("["))
            {
                try {
                    return parser.parse(str);
                } catch (Exception ex) {
                    ConsoleLog.log(LogLevel.Warning, String.format("String value from cache looks like a %s, but we failed to parse it. Treat it as a string value", str.startsWith("{") ? "JsonObject" : "JsonArray"), ex);
                }
            }
            return new JsonPrimitive(str);
        }
        else if(obj instanceof Boolean)
        {
            return new JsonPrimitive((Boolean) obj);
        }
        else if(obj instanceof Number)
        {
            return new JsonPrimitive((Number)obj);
        }
        else if(obj instanceof Character)
        {
            return new JsonPrimitive((Character)obj);
        }
        else
        {
            _serverLog.logError(ErrorCodes.CACHE_TYPE_MISMATCH,
                    String.format("Can't cast object of type %s to JsonElement", obj.getClass().getSimpleName()));
            return null;
        }
    }

    private String unique(String key) {
        return _prefix + key;
    }

    @Override
    public boolean contains(String key) {
        return _prefs.contains(unique(key));
    }

    @Override
    public Editor edit() {
        return new SharedPreferencesEditor();
    }

    @Override
    public Boolean getBoolean(String key)
    {
        // contains is checked first because getBoolean would otherwise return the default false
        // for a missing key, which could not be told apart from a stored false.
        if(contains(key))
        {
            try {
                // SharedPreferences throws ClassCastException when the key holds another type,
                // such as a string; the catch below turns that into null.
                return _prefs.getBoolean(unique(key), false);
            } catch (Exception ex) {
                _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, ex, "PersistentCache.getBoolean");
                return null;
            }
        }
        return null;
    }

    @Override
    public Integer getInteger(String key) {
        if(contains(key))
        {
            try {
                // putJsonElement stores integral numbers as longs, so reading such a key here hits
                // a type mismatch and yields null; getLong reads them.
                return _prefs.getInt(unique(key), 0);
            } catch (Exception ex) {
                _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, ex, "PersistentCache.getInteger");
                return null;
            }
        }
        return null;
    }

    @Override
    public JsonObject getJsonObject(String key) {

        // getString already returns null both for a missing key and for a non-string value, so
        // both cases end here as null.
        String json = getString(key);
        if(json == null)
        {
            return null;
        }
        try
        {
            JsonElement el = parser.parse(json);
            // A stored string that parses to an array or a primitive, such as "[1]", is logged as
            // a mismatch and not returned.
            if(el.isJsonObject())
            {
                return el.getAsJsonObject();
            }
            else
            {
                _serverLog.logError(ErrorCodes.CACHE_TYPE_MISMATCH, String.format("Trying to get JsonObject from cache, but real type is %s", el.getClass().getSimpleName()));
                return null;
            }
        }
        catch (Exception ex)
        {
            _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, ex, "PersistentCache.getJsonObject");
            return null;
        }
    }

    @Override
    public Long getLong(String key) {
        if(contains(key))
        {
            try {
                return _prefs.getLong(unique(key), 0);
            } catch (Exception ex) {
                _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, ex, "PersistentCache.getLong");
                return null;
            }
        }
        return null;
    }

    @Override
    public Map<String,JsonElement> getMap()
    {
        // getAll returns the entries of every prefix in the file, so only keys starting with
        // _prefix are kept.
        Map<String, ?> all = _prefs.getAll();
        Map<String, JsonElement> res = new HashMap<String, JsonElement>();
        for(Map.Entry<String, ?> el : all.entrySet())
        {
            if(!el.getKey().startsWith(_prefix)) {
                continue;
            }
            JsonElement json = toJsonElOpt(el.getValue());
            if(json == null) {
                continue;
            }
            // Strips the prefix, so "ads/x" is returned under the key "x".
            res.put(el.getKey().substring(_prefix.length()), json);
        }
        return res;
    }

    @Override
    public String getString(String key) {
        try {
            // The null default marks a missing key, so no contains check is needed here.
            return _prefs.getString(unique(key), null);
        } catch (Exception ex) {
            _serverLog.logException(ErrorCodes.CACHE_TYPE_MISMATCH, ex, "PersistentCache.getString");
            return null;
        }
    }

    /**
     * Wraps one SharedPreferences.Editor; every put maps its key through unique and returns this
     * for chaining, and nothing is written until apply.
     */
    private class SharedPreferencesEditor implements Editor {
        private final SharedPreferences.Editor _editor;

        private SharedPreferencesEditor() {
            _editor = _prefs.edit();
        }

        @Override
        public void apply() {
            // apply updates the in-memory preferences at once and writes to disk asynchronously.
            _editor.apply();
        }

        @Override
        public Editor putBoolean(String key, Boolean value) {
            // A null value removes the key, so a later getBoolean returns null as if it had never
            // been set.
            if(value == null) {
                _editor.remove(unique(key));
            } else {
                _editor.putBoolean(unique(key), value);
            }
            return this;
        }

        @Override
        public Editor putInteger(String key, int value) {
            _editor.putInt(unique(key), value);
            return this;
        }

        @Override
        public Editor putJsonElement(String key, JsonElement el)
        {
            // isNull treats both Java null and JsonNull as a request to remove the key.
            if(isNull(el)) {
                _editor.remove(unique(key));
            } else if(el.isJsonObject() || el.isJsonArray()) {
                // Objects and arrays are saved as JSON text, which getJsonObject and getMap parse
                // back.
                _editor.putString(unique(key), el.toString());
            } else {
                JsonPrimitive primitive = el.getAsJsonPrimitive();
                if(primitive.isString()) {
                    _editor.putString(unique(key), primitive.getAsString());
                } else if(primitive.isBoolean()) {
                    _editor.putBoolean(unique(key), primitive.getAsBoolean());
                } else if(Cache.isIntegral(primitive.getAsNumber())) {
                    _editor.putLong(unique(key), primitive.getAsLong());
                } else {
                    _editor.putFloat(unique(key), primitive.getAsFloat());
                }
            }
            return this;
        }

        @Override
        public Editor putJsonObject(String key, JsonObject jo) {
            // A null object removes the key, so getJsonObject then returns null.
            if(isNull(jo)) {
                _editor.remove(unique(key));
            } else {
                _editor.putString(unique(key), jo.toString());
            }
            return this;
        }

        @Override
        public Editor putLong(String key, long value) {
            _editor.putLong(unique(key), value);
            return this;
        }

        @Override
        public Editor putString(String key, String value) {
            if(value == null) {
                _editor.remove(unique(key));
            } else {
                _editor.putString(unique(key), value);
            }
            return this;
        }
    }
}
