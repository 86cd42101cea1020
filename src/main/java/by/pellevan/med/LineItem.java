/*
 * Holds one immutable ad line item (an id, a waterfall, an ad type, a network, a placement, a CPM
 * and its precision) plus the sayMed and moPub JSON objects it came from. fromJsonUnsafe reads a
 * line-item JSON object and picks one of two constructors: the rtb one when an rtbOrder object is
 * present, and the plain one otherwise. nil builds a placeholder item for an ad type, and isNil
 * recognises such placeholders by their id. Both full constructors write the waterfall id into the
 * sayMed object they are given. toMoPubJson later nests that same sayMed object inside a copy of
 * the moPub object.
 */
package by.pellevan.med;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class LineItem {

    /**
     * Marker string used as the id, waterfall id and placement id of placeholder items; isNil
     * depends on it being the id.
     */
    private static final String nilValue = "<nil>";
    private static final String nilPrecision = "publisher_defined";

    private final String    _id;
    private final AdType    _adType;
    private final PluginNetwork _network;
    private final String    _placementId;
    private final String    _waterfallId;
    /**
     * The caller's object itself is stored, not a copy: the constructors add waterfallSid to it,
     * and toMoPubJson nests it into its output.
     */
    private final JsonObject _sayMedJson;
    private final JsonObject _mopubJson;
    /**
     * Holds the rtb order's adm string; a non-null value is what makes isRtbLineItem return true.
     */
    private final String    _rtbToken;
    private final JsonObject _rtbOrder;
    private final int       _cpm;
    private final String    _cpmPrecision;

    /**
     * Copies field references, so both items share the same JSON objects, and a change made
     * through one is visible through the other. Unlike the other constructors, it does not write
     * waterfallSid again.
     */
    public LineItem(LineItem other) {
        _id             = other._id;
        _adType         = other._adType;
        _network        = other._network;
        _placementId    = other._placementId;
        _waterfallId    = other._waterfallId;
        _sayMedJson     = other._sayMedJson;
        _mopubJson      = other._mopubJson;
        _rtbToken       = other._rtbToken;
        _rtbOrder       = other._rtbOrder;
        _cpm            = other._cpm;
        _cpmPrecision   = other._cpmPrecision;
    }

    public LineItem(String id, String waterfallId, AdType adType, PluginNetwork network, String placementId, int cpm, String cpmPrecision, JsonObject sayMedJson, JsonObject moPubJson)
    {
        _id             = id;
        _adType         = adType;
        _network        = network;
        _placementId    = placementId;
        _waterfallId    = waterfallId;
        _sayMedJson     = sayMedJson;
        _mopubJson      = moPubJson;
        _cpm            = cpm;
        _cpmPrecision   = cpmPrecision;
        _rtbOrder       = null;
        _rtbToken       = null;

        // Mutates the passed object and replaces any waterfallSid already in it, so sayMedJson
        // must not be null.
        _sayMedJson.addProperty("waterfallSid", waterfallId);
    }

    public LineItem(String id, String waterfallId, AdType adType, PluginNetwork network, String placementId, int cpm, String cpmPrecision, String rtbToken, JsonObject sayMedJson, JsonObject moPubJson, JsonObject rtbOrder)
    {
        _id             = id;
        _adType         = adType;
        _network        = network;
        _placementId    = placementId;
        _waterfallId    = waterfallId;
        _rtbToken       = rtbToken;
        _sayMedJson     = sayMedJson;
        _mopubJson      = moPubJson;
        _rtbOrder       = rtbOrder;
        _cpm            = cpm;
        _cpmPrecision   = cpmPrecision;

        _sayMedJson.addProperty("waterfallSid", waterfallId);
    }

    /**
     * Required members are read without defaults, so a missing or wrongly typed member surfaces as
     * an exception instead of a partly filled item. The waterfall id comes from the parameter, not
     * from the JSON.
     */
    public static LineItem fromJsonUnsafe(JsonObject lineItemJson, String waterfallSid) throws Exception {
        final JsonObject sayMedJson = lineItemJson.getAsJsonObject("sayMed");
        final JsonObject moPubJson  = lineItemJson.getAsJsonObject("moPub");
        final JsonElement rtbOrderJson   = lineItemJson.get("rtbOrder");

        String id               = sayMedJson.get("sid").getAsString();
        AdType adType           = AdType.valueOf(sayMedJson.get("adType").getAsInt());
        if (adType == null) {
            throw new NullPointerException("dType == null");
        }
        final int networkId     = sayMedJson.get("networkId").getAsInt();
        String placementId      = sayMedJson.get("placementId").getAsString();
        final int cpm           = moPubJson.get("cpm").getAsInt();
        final String cpmPrecision = moPubJson.get("precision").getAsString();

        // A JSON null or a primitive rtbOrder falls through to the non-rtb item. For example,
        // {"rtbOrder":{"adm":"x"}} yields an rtb item with token "x", while "rtbOrder":null yields
        // a plain item.
        if (rtbOrderJson != null && rtbOrderJson.isJsonObject()) {
            final JsonObject rtbOrder = rtbOrderJson.getAsJsonObject();
            final String adm = rtbOrder.get("adm").getAsString();
            // An empty adm is rejected with the whole line-item JSON in the message, so no rtb
            // item is ever built with an empty token.
            if (adm == null || adm.isEmpty()) {
                throw new Exception("Empty adm in " + lineItemJson);
            }
            return new LineItem(
                    id, waterfallSid, adType, PluginNetwork.valueOf(networkId), placementId,
                    cpm, cpmPrecision, adm, sayMedJson, moPubJson, rtbOrder);
        }
        else {
            return new LineItem(
                    id, waterfallSid, adType, PluginNetwork.valueOf(networkId), placementId,
                    cpm, cpmPrecision, sayMedJson, moPubJson);
        }
    }

    public static boolean isNil(LineItem lineItem) {
        // Compares only the id, so any item whose id equals the marker counts as nil. It needs a
        // non-null id and a non-null item.
        return lineItem.getId().equals(nilValue);
    }

    public static LineItem nil(AdType adType) {
        // Id 0 has no named network, so valueOf registers an unnamed instance whose toString is
        // "0".
        final PluginNetwork nilNetwork = PluginNetwork.valueOf(0);
        return new LineItem(nilValue, nilValue, adType, nilNetwork, nilValue,
                0, nilPrecision, nilSayMedJson(adType), nilMoPubJson(adType));
    }

    /**
     * Carries the same cpm and precision keys that fromJsonUnsafe reads from moPub, with zero CPM
     * and the placeholder precision.
     */
    private static JsonObject nilMoPubJson(AdType adType) {
        final JsonObject moPub = new JsonObject();
        moPub.addProperty("say_waterfall_sid", nilValue);
        moPub.addProperty("adunit_format", adType.toMoPubString());
        moPub.addProperty("placement_id", nilValue);
        moPub.addProperty("network_name", nilValue);
        moPub.addProperty("cpm", 0);
        moPub.addProperty("precision", nilPrecision);
        moPub.addProperty("class", nilValue);
        return moPub;
    }

    /**
     * Carries the sid, adType, networkId and placementId keys that fromJsonUnsafe reads from
     * sayMed; the constructor then adds waterfallSid set to the marker.
     */
    private static JsonObject nilSayMedJson(AdType adType) {
        final JsonObject sayMed = new JsonObject();
        sayMed.addProperty("sid", nilValue);
        sayMed.addProperty("adType", adType.getValue());
        sayMed.addProperty("networkId", 0);
        sayMed.addProperty("placementId", nilValue);
        return sayMed;
    }

    public AdType getAdType() {
        return _adType;
    }

    public int getCpm() {
        return _cpm;
    }

    public String getCpmPrecision() {
        return _cpmPrecision;
    }

    public String getId() {
        return _id;
    }

    public PluginNetwork getNetwork() {
        return _network;
    }

    public String getPlacementId() {
        return _placementId;
    }

    public String getRtbToken() {
        return _rtbToken;
    }

    public String getWaterfallId() { return _waterfallId; }

    /**
     * Items from the plain constructor and nil items always have a null token, so only the rtb
     * constructor can make this true.
     */
    public boolean isRtbLineItem() { return _rtbToken != null; }

    /**
     * Returns the moPub fields with a "sayMed" member added. That member is the stored sayMed
     * object itself, not a copy, so edits to it in the result reach this item.
     */
    public JsonObject toMoPubJson() {
        JsonObject result;
        try {
            result = _mopubJson.deepCopy();
        } catch (IllegalAccessError error) {
            // deepCopy may be inaccessible in older Gson versions; fall back to the shared object
            result = _mopubJson;
        }
        result.add("sayMed", _sayMedJson);
        return result;
    }

    @Override
    public String toString() {
        // For example, an rtb item on network 1 with placement p, id i and waterfall w prints
        // "LineItem rtb <adType> (admob p) i of waterfall w". A non-rtb item omits " rtb".
        return String.format("LineItem%s %s (%s %s) %s of waterfall %s",
                isRtbLineItem() ? " rtb" : "",
                _adType.toString(), _network.toString(), _placementId, _id, _waterfallId);
    }


}
