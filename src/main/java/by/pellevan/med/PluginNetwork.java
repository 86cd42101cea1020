/*
 * Maps integer network ids to shared PluginNetwork instances held in a SparseArray registry. Each
 * constructor registers its instance, so the named constants fill the registry during class
 * initialisation. valueOf looks an id up and, for an id not yet seen, creates and registers an
 * unnamed instance. Later lookups of that id therefore return the same object.
 */
package by.pellevan.med;

import android.util.SparseArray;

public final class PluginNetwork {
    /**
     * Declared before the constants because their constructors call add. Static fields initialise
     * in textual order, so the map must exist first.
     */
    private static final SparseArray<PluginNetwork> _map = new SparseArray<>();

    public  static final PluginNetwork AdMob        = new PluginNetwork(1,  "admob");
    public  static final PluginNetwork AppLovin     = new PluginNetwork(2,  "applovin");
    public  static final PluginNetwork ChartBoost   = new PluginNetwork(3,  "chartboost");
    public  static final PluginNetwork MoPub        = new PluginNetwork(4,  "mopub");
    public  static final PluginNetwork Facebook     = new PluginNetwork(5,  "facebook");
    public  static final PluginNetwork UnityAds     = new PluginNetwork(6,  "unityads");
    public  static final PluginNetwork Amazon       = new PluginNetwork(7,  "amazon");
    public  static final PluginNetwork IronSource   = new PluginNetwork(8,  "ironsource");
    public  static final PluginNetwork MobFox       = new PluginNetwork(9,  "mobfox");
    public  static final PluginNetwork Tapjoy       = new PluginNetwork(10, "tapjoy");
    public  static final PluginNetwork Snapchat     = new PluginNetwork(11, "snapchat");
    public  static final PluginNetwork Vungle       = new PluginNetwork(12, "vungle");
    public  static final PluginNetwork SayPromo     = new PluginNetwork(13, "saypromo");
    public  static final PluginNetwork Bytedance    = new PluginNetwork(14, "bytedance");
    public  static final PluginNetwork Organic      = new PluginNetwork(16, "organic");
    public  static final PluginNetwork Fyber        = new PluginNetwork(17, "fyber");
    public  static final PluginNetwork Tiktok       = new PluginNetwork(18, "tiktok");
    public  static final PluginNetwork Toutiao      = new PluginNetwork(19, "toutiao");
    public  static final PluginNetwork Tencent      = new PluginNetwork(20, "tencent");
    public  static final PluginNetwork InMobi       = new PluginNetwork(21, "inmobi");

    private final int _value;
    private final String _name;

    private PluginNetwork(int value) {
        _value = value;
        _name  = null;
        add(this);
    }

    private PluginNetwork(int value, String name) {
        _value = value;
        _name  = name;
        add(this);
    }

    private static void add(PluginNetwork pluginNetwork) {
        _map.put(pluginNetwork._value, pluginNetwork);
    }

    /**
     * Lookup and creation happen under the map's lock, so two threads asking for the same unknown
     * id get one shared instance. For example, valueOf(99) creates network 99 once and returns it
     * from then on.
     */
    public static PluginNetwork valueOf(int value) {
        synchronized (_map){
            PluginNetwork result = _map.get(value);
            if (result == null) {
                // unknown ids get an unnamed instance that registers itself
                result = new PluginNetwork(value);
            }
            return result;
        }
    }

    public int getValue() {
        return _value;
    }

    @Override
    public String toString() {
        // Unnamed networks print their numeric id, for example "99".
        return _name == null ? Integer.toString(_value) : _name;
    }
}
