package by.pellevan.med.network;

import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

/**
 * One network's entry of the hello reply: what its adapter needs to initialize, such as appId.
 */
public class PluginInitConfig
{
	private final PluginNetwork _network;
	private final JsonObject _json;

	public PluginInitConfig( PluginNetwork network, JsonObject json )
	{
		_network = network;
		_json = json;
	}

	public JsonObject getJson()
	{
		return _json;
	}

	public PluginNetwork getNetwork()
	{
		return _network;
	}
}
