package by.pellevan.med.config;

import android.content.Context;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.network.HelloResponse;
import by.pellevan.med.network.PluginInitConfig;
import by.pellevan.med.network.WaterfallResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the server configured: the networks' init configs and the SDK settings from the hello, and
 * the waterfalls. The last replies are kept in a PersistentCache, per app, so that a later start
 * can work from them before the server answers.
 */
public final class ConfigManager {
    private static final String HELLO_KEY = "hello";
    private static final String WATERFALL_KEY_PREFIX = "waterfall/";

    private final ServerLog _serverLog;
    private CacheInterface _cache;
    private SayMedConfig _sdkConfig;

    private final HashMap<PluginNetwork, PluginInitConfig> _initConfigs = new HashMap<PluginNetwork, PluginInitConfig>();
    private DownstreamConfig _downstreamConfig = DownstreamConfig.Nil;
    private final HashMap<String, WaterfallData> _waterfalls = new HashMap<String, WaterfallData>();

    public ConfigManager(ServerLog serverLog) {
        _serverLog = serverLog;
    }

    public void init(Context context, SayMedConfig sdkConfig) {
        _sdkConfig = sdkConfig;
        _cache = new PersistentCache("config", sdkConfig.getAppId(), _serverLog, context);
    }

    /**
     * The server's interval when it gave one, else the app's.
     */
    public int getBannerRefreshIntervalMillis() {
        final Integer serverInterval = _downstreamConfig.getBannerRefreshIntervalMs();
        return serverInterval != null ? serverInterval : _sdkConfig.getBannerRefreshIntervalMillis();
    }

    public PluginInitConfig getInitConfig(PluginNetwork network) {
        return _initConfigs.get(network);
    }

    public boolean hasInitConfig(PluginNetwork network) {
        return _initConfigs.containsKey(network);
    }

    public WaterfallData getWaterfall(String waterfallId) {
        return _waterfalls.get(waterfallId);
    }

    /**
     * Once its auction is over, a waterfall keeps only its plain line items.
     */
    public void removeRtbLineItemsFromWaterfall(String waterfallId) {
        final WaterfallData waterfall = _waterfalls.get(waterfallId);
        if (waterfall == null) {
            return;
        }
        final ArrayList<LineItem> lineItems = new ArrayList<LineItem>();
        for (LineItem lineItem : waterfall.getLineItems()) {
            if (!lineItem.isRtbLineItem()) {
                lineItems.add(lineItem);
            }
        }
        _waterfalls.put(waterfallId, new WaterfallData(waterfallId, lineItems));
    }

    public void setHello(HelloResponse hello) {
        _initConfigs.clear();
        for (PluginInitConfig initConfig : hello.getNetworks()) {
            _initConfigs.put(initConfig.getNetwork(), initConfig);
        }
        _downstreamConfig = hello.getDownStreamConfig();
    }

    public void setWaterfalls(WaterfallResponse response) {
        for (WaterfallResponse.ParsedWaterfall parsed : response.getWaterfalls()) {
            _waterfalls.put(parsed.getWaterfall().getId(), parsed.getWaterfall());
        }
    }

    /**
     * The hello reply as the server sent it, or null when none is kept.
     */
    public JsonObject loadHello() {
        return _cache.getJsonObject(HELLO_KEY);
    }

    public void persistHello(HelloResponse hello) {
        final JsonObject json = new JsonObject();
        json.add(DefaultFields.player, hello.getPlayerJson());
        final JsonArray networks = new JsonArray();
        for (PluginInitConfig initConfig : hello.getNetworks()) {
            networks.add(initConfig.getJson());
        }
        json.add(DefaultFields.networks, networks);
        // A reply without configs is kept without them.
        if (hello.getDownStreamConfigJson() != null) {
            json.add(DefaultFields.downstreamConfigs, hello.getDownStreamConfigJson());
        }
        _cache.edit().putJsonObject(HELLO_KEY, json).apply();
    }

    /**
     * The kept waterfalls of these ids, as a batch reply, or null when none is kept.
     */
    public JsonObject loadWaterfalls(List<String> waterfallIds) {
        final JsonArray waterfalls = new JsonArray();
        for (String waterfallId : waterfallIds) {
            final JsonObject waterfall = _cache.getJsonObject(WATERFALL_KEY_PREFIX + waterfallId);
            if (waterfall != null) {
                waterfalls.add(waterfall);
            }
        }
        if (waterfalls.size() == 0) {
            return null;
        }
        final JsonObject json = new JsonObject();
        json.add(DefaultFields.waterfalls, waterfalls);
        return json;
    }

    public void persistWaterfalls(WaterfallResponse response) {
        final CacheInterface.Editor editor = _cache.edit();
        for (WaterfallResponse.ParsedWaterfall parsed : response.getWaterfalls()) {
            editor.putJsonObject(WATERFALL_KEY_PREFIX + parsed.getJson().getWaterfallId(), parsed.getJson().getJson());
        }
        editor.apply();
    }
}
