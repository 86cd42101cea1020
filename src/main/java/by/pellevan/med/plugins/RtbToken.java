package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

/**
 * A network's RTB token, sent to the server keyed by the network's id.
 */
public final class RtbToken {
    private final PluginNetwork _network;
    private final String _token;

    public RtbToken(PluginNetwork network, String token) {
        _network = network;
        _token = token;
    }

    public JsonObject getJsonToken() {
        final JsonObject json = new JsonObject();
        json.addProperty(Integer.toString(_network.getValue()), _token);
        return json;
    }
}
