/*
 * Turns the JSON body of a hello reply into a HelloResponse. It builds the player state, applying
 * any GDPR override from Mode, creates one PluginInitConfig per entry of the "networks" array and
 * parses the optional "configs" object. When configs are absent or fail to parse, it falls back to
 * DownstreamConfig.Nil. The "player" object and the "networks" array must both be present.
 */
package by.pellevan.med.network;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.config.DownstreamConfig;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class HelloResponseParser extends Mapping<JsonObject, HelloResponse>
{
	private final ServerLog _serverLog;

	public HelloResponseParser( ServerLog serverLog )
	{
		_serverLog = serverLog;
	}

	private static PlayerResponse.Builder playerBuilder( JsonObject player )
	{
		// A non-null value from Mode replaces the server's answer. Only when it is null must the
		// player object carry a boolean "isGdprApplicable".
		Boolean isGdprApplicable = Mode.forceGdprApplicable();
		if ( isGdprApplicable == null )
		{
			return new PlayerResponse.Builder( player.get( "isGdprApplicable" ).getAsBoolean() );
		}
		else
		{
			return new PlayerResponse.Builder( isGdprApplicable );
		}
	}

	@Override
	public Result<HelloResponse> map( JsonObject json )
	{
		JsonObject playerJson = json.getAsJsonObject( "player" );
		JsonArray networkResponses = json.getAsJsonArray( "networks" );
		JsonObject configResponses = null;
		// Configs are optional. When they are missing or null, configResponses stays null and the Nil
		// config is used below.
		JsonElement configsElement = json.get( "configs" );
		if ( configsElement != null && !configsElement.isJsonNull() )
		{
			configResponses = configsElement.getAsJsonObject();
		}

		PlayerResponse.Builder player = playerBuilder( playerJson );
		// Consent and its timestamp are applied only as a pair. If either field is missing, the
		// builder keeps Unknown and 0.
		if ( playerJson.has( "gdprConsent" ) && playerJson.has( "gdprConsentTs" ) )
		{
			player.withGdprConsent(
					UserGdprConsent.valueOf( playerJson.get( "gdprConsent" ).getAsInt() ),
					playerJson.get( "gdprConsentTs" ).getAsLong() );
		}
		if ( playerJson.has( "country" ) )
		{
			player.withCountry( playerJson.get( "country" ).getAsString() );
		}

		List<PluginInitConfig> pluginInitConfigs = new ArrayList<>();
		for ( JsonElement networkResponse: networkResponses )
		{
			JsonObject networkJson = networkResponse.getAsJsonObject();
			// networkId is an integer code resolved through PluginNetwork.valueOf. The whole
			// network object is kept as that plugin's init data.
			PluginInitConfig pluginConfig = new PluginInitConfig( PluginNetwork.valueOf( networkJson.get( "networkId" ).getAsInt() ), networkJson );
			pluginInitConfigs.add( pluginConfig );
		}

		DownstreamConfig downstreamConfig = null;
		if ( configResponses != null )
		{
			downstreamConfig = DownstreamConfig.fromJson( configResponses, _serverLog );
		}
		// Covers both a missing configs object and a fromJson that returned null, so the
		// HelloResponse never carries a null DownstreamConfig.
		if ( downstreamConfig == null )
		{
			downstreamConfig = DownstreamConfig.Nil;
		}

		return result( new HelloResponse( player.build(), playerJson, pluginInitConfigs, downstreamConfig, configResponses ) );
	}
}
