/*
 * Constant string keys, grouped into general field names, item names and MoPub-specific field
 * names. Each is a compile-time constant, so Java inlines its value into the classes that use it,
 * and those classes must be recompiled after a value changes.
 */
package by.pellevan.med.common;

public final class DefaultFields {
    // Fields
    final public static String attemptErrorCode = "attemptErrorCode";
    final public static String attemptErrorMessage = "attemptErrorMessage";
    /**
     * The value drops the Ms suffix that the constant name carries; code matching keys sees only
     * the value, as with impressionDurationMs below.
     */
    final public static String attemptLatencyMs = "attemptLatency";
    final public static String bannerRefreshIntervalMillis = "bannerRefreshIntervalMs";
    final public static String country = "country";
    final public static String cpm = "cpm";
    final public static String customEventCode = "customEventCode";
    final public static String customEventMessage = "customEventMessage";
    final public static String deviceName = "deviceName";
    final public static String deviceOs = "deviceOs";
    /**
     * Name and value differ: the key used is configs.
     */
    final public static String downstreamConfigs = "configs";
    final public static String fromItemSid = "fromItemSid";
    final public static String gdprConsent = "gdprConsent";
    /**
     * The value is the shorter form gdprConsentTs.
     */
    final public static String gdprConsentTimestamp = "gdprConsentTs";
    final public static String idfa = "idfa";
    final public static String idfv = "idfv";
    final public static String impressionDurationMs = "impressionDuration";
    final public static String impressionErrorCode = "impressionErrorCode";
    final public static String impressionErrorMessage = "impressionErrorMessage";
    final public static String isGdprApplicable = "isGdprApplicable";
    final public static String lineItems = "lineItems";
    final public static String locale = "locale";
    final public static String networks = "networks";
    final public static String networkId = "networkId";
    final public static String precision = "precision";
    final public static String placementId = "placementId";
    final public static String player = "player";
    /**
     * pluginAppId and requestAppKey both map to shorter values, appId and appKey.
     */
    final public static String pluginAppId = "appId";
    final public static String pluginVersion = "pluginVersion";
    final public static String reports = "reports";
    final public static String requestAppKey = "appKey";
    final public static String results = "results";
    final public static String rtb = "rtb";
    final public static String rtbAdm = "adm";
    final public static String rtbAuction = "rtbAuction";
    final public static String rtbAuctionId = "rtbAuctionId";
    final public static String rtbOrder = "rtbOrder";
    /**
     * The value has no rtb prefix, unlike rtbAuction and its neighbours.
     */
    final public static String rtbWinLineItemSid = "winLineItemSid";
    final public static String sdkVersion = "sdkVersion";
    /**
     * The Pixels suffix is in the constant names only, not in the values.
     */
    final public static String screenHeightPixels = "screenHeight";
    final public static String screenWidthPixels = "screenWidth";
    final public static String seq = "seq";
    final public static String sessionId = "sessionId";
    final public static String sid = "sid";
    final public static String walkStrategy = "walkStrategy";
    /**
     * The value is spelled lineitemSid with a lowercase i, while winLineItemSid uses an uppercase
     * one; keys match only when spelled exactly this way.
     */
    final public static String lineItemSid = "lineitemSid";
    final public static String waterfalls = "waterfalls";
    final public static String waterfallSid = "waterfallSid";
    final public static String status = "status";
    /**
     * The key is just ts.
     */
    final public static String timestamp = "ts";
    final public static String resume = "resume";
    final public static String suspend = "suspend";
    final public static String xDpi = "xDpi";
    final public static String yDpi = "yDpi";
    final public static String adType = "adType";

    // Items
    final public static String sayMedItem = "sayMed";
    final public static String mopubItem = "moPub";

    // Fields:MoPub
    final public static String mopub_cpm = cpm;
    /**
     * MoPub keys use snake case, unlike the general fields above.
     */
    final public static String mopub_adUnitFormat = "adunit_format";
    final public static String mopub_networkName = "network_name";
    final public static String mopub_placementId = "placement_id";
    final public static String mopub_precision = precision;
    final public static String mopub_class = "class";
    final public static String mopub_waterfallSid = "say_waterfall_sid";
}
