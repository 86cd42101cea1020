package by.pellevan.med.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A persistent key-value store. Getters give null for a key that is absent or holds another type.
 */
public interface CacheInterface {
    boolean contains(String key);

    Editor edit();

    Boolean getBoolean(String key);

    Integer getInteger(String key);

    JsonObject getJsonObject(String key);

    Long getLong(String key);

    Map<String, JsonElement> getMap();

    String getString(String key);

    /**
     * Changes are kept until apply().
     */
    interface Editor {
        void apply();

        Editor putBoolean(String key, Boolean value);

        Editor putInteger(String key, int value);

        Editor putJsonElement(String key, JsonElement el);

        Editor putJsonObject(String key, JsonObject jo);

        Editor putLong(String key, long value);

        Editor putString(String key, String value);
    }
}
