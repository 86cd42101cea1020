/*
 * Immutable result of the hello call, produced by HelloResponseParser. It holds the parsed player
 * state, the per-network plugin configs and the downstream config, next to the raw JSON objects
 * they were built from.
 */
package by.pellevan.med.network;

import by.pellevan.med.config.DownstreamConfig;

import com.google.gson.JsonObject;

import java.util.List;

public class HelloResponse
{
	private final PlayerResponse _playerResponse;
	/**
	 * Unparsed "player" object, kept so callers can read fields that PlayerResponse does not
	 * model.
	 */
	private final JsonObject _playerJson;
	private final List<PluginInitConfig> _networks;
	private final DownstreamConfig _downstreamConfig;
	/**
	 * Raw "configs" object, which is null when the reply had no configs; the parsed config is then
	 * DownstreamConfig.Nil, not null.
	 */
	private final JsonObject _configJson;

	public HelloResponse(
		PlayerResponse playerResponse,
		JsonObject playerJson,
		List<PluginInitConfig> networks,
		DownstreamConfig downstreamConfig,
		JsonObject configJson )
	{
		_playerResponse = playerResponse;
		_playerJson = playerJson;
		_networks = networks;
		_downstreamConfig = downstreamConfig;
		_configJson = configJson;
	}

	public DownstreamConfig getDownStreamConfig()
	{
		return _downstreamConfig;
	}

	public JsonObject getDownStreamConfigJson()
	{
		return _configJson;
	}

	public List<PluginInitConfig> getNetworks()
	{
		return _networks;
	}

	public JsonObject getPlayerJson()
	{
		return _playerJson;
	}

	public PlayerResponse getPlayerResponse()
	{
		return _playerResponse;
	}
}
