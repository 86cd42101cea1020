/*
 * Client-side gateway to the ad server. Each call starts from a base request that holds the app
 * key and the current player JSON, adds a command-specific payload, POSTs it to a backend and
 * parses the JSON reply. hello and getWaterfalls go through queryBackends, which can fall back
 * across the backend list, then wrap and report errors. GDPR changes, RTB calls and reports always
 * go to the first backend. The backend list is chosen once, from dev or prod mode, and holds one
 * server in both cases.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.CustomReport;
import by.pellevan.med.log.LineItemReport;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.rtb.RtbAuctionFinishedStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public final class MasterServer implements ServerInterface
{
	/**
	 * Treats a GDPR reply as successful only when it contains a "player" object. Its recover turns
	 * an upstream error into false, so callers get a Boolean rather than a failure.
	 */
	static final class ParseGdprResponse extends Mapping<JsonObject, Boolean>
	{
		@Override
		public Result<Boolean> map( JsonObject json )
		{
			return result( json.has( "player" ) );
		}

		@Override
		public Result<Boolean> recover(Exception e)
		{
			return result(false);
		}
	}

	/**
	 * Any reply that reached JSON parsing counts as success. Errors recover to false.
	 */
	static final class ParseRtbHelloResponse extends Mapping<JsonObject, Boolean>
	{
		@Override
		public Result<Boolean> map( JsonObject json )
		{
			return result( true );
		}

		@Override
		public Result<Boolean> recover(Exception e)
		{
			return result(false);
		}
	}

	private static List<ServerBackend> createDevBackends( Registry registry )
	{
		// The dev server address can be overridden through Mode. Its backend also sends the test
		// country header set in Mode.
		return Collections.<ServerBackend>singletonList(
			new OkHttpServer( Mode.getServerAddress( "https://devapi.adserver.example" ), registry )
				.withTestCountry( Mode.getTestCountry() ) );
	}

	private static List<ServerBackend> createProdBackends( Registry registry )
	{
		return Collections.<ServerBackend>singletonList(
			new OkHttpServer( Mode.getServerAddress( "https://api.adserver.example" ), registry ) );
	}

	private final WrapNetworkErrors _wrap = new WrapNetworkErrors();
	/**
	 * Built without a ServerLog, so errors it reports go only to the console. It is used for the
	 * report-tracking sends.
	 */
	private final ReportNetworkErrors _consoleReport = new ReportNetworkErrors();

	private final ParseGdprResponse _parseGdprResponse = new ParseGdprResponse();
	private final ParseRtbHelloResponse _parseRtbHelloResponse = new ParseRtbHelloResponse();

	private final RequestDataSource _clientData;
	private final Registry _registry;
	/**
	 * Sends reportable errors to the server log. It is attached as a side branch to most requests.
	 */
	private final ReportNetworkErrors _report;
	private final HelloResponseParser _parseHelloResponse;
	private final WaterfallResponseParser _parseWaterfallResponse;
	private final List<ServerBackend> _backends;

	public MasterServer(
		RequestDataSource clientData,
		ServerLog serverLog,
		Registry registry )
	{
		_clientData = clientData;
		_registry = registry;
		_report = new ReportNetworkErrors( serverLog );
		_parseHelloResponse = new HelloResponseParser( serverLog );
		_parseWaterfallResponse = new WaterfallResponseParser( serverLog );
		// Both factories return a single-element list, so queryBackends' fallback never has a
		// second backend to try.
		_backends = Mode.useDevServer() ? createDevBackends( registry ) : createProdBackends( registry );
	}

	private String customReport(List<CustomReport> reports)
	{
		JsonObject playerRequest = prepareRequest();
		JsonArray array = new JsonArray();
		for ( CustomReport report : reports )
		{
			// Each report serialises itself, and the resulting array is sent under the "reports"
			// key.
			array.add( report.toJson() );
		}
		playerRequest.add( "reports", array );
		return playerRequest.toString();
	}

	private Future<Boolean> grantGdprConsent()
	{
		String request = grantGdprConsentRequest();
		// Sent directly to backend 0 with no fallback. The error report is attached to the raw
		// backend future, separately from the parsing chain that is returned.
		Future<JsonObject> backendFuture = _backends.get( 0 ).request( "app/grant_gdpr", request );
		backendFuture.then( _report.errors() );
		return backendFuture
				.then( _parseGdprResponse );
	}

	private String grantGdprConsentRequest()
	{
		return prepareRequest().toString();
	}

	private String helloRequest()
	{
		return prepareRequest().toString();
	}

	private String helloRtbRequest( JsonObject rtb )
	{
		JsonObject playerRequest = prepareRequest();
		playerRequest.add("rtb", rtb);
		return playerRequest.toString();
	}

	private String lineitemReport(List<LineItemReport> reports)
	{
		JsonObject playerRequest = prepareRequest();
		JsonArray array = new JsonArray();
		for ( LineItemReport report : reports )
		{
			array.add( report.toJson() );
		}
		playerRequest.add( "reports", array );
		return playerRequest.toString();
	}

	/**
	 * Returns a fresh object on every call, so callers can add their own keys without affecting
	 * other requests. The player data is read from the data source each time, so it reflects the
	 * current consent and session.
	 */
	private JsonObject prepareRequest()
	{
		JsonObject request = new JsonObject();
		PlayerRequest player = _clientData.getPlayer();
		JsonObject playerJson = player.toJson();
		request.addProperty( "appKey", _clientData.getAppKey() );
		request.add( "player", playerJson );

		return request;
	}

	/**
	 * Tries backend `index` and, on failure, recurses to the next one, carrying the first error
	 * seen. With backends [A, B], where A fails with e1 and B with e2, the future rejects with e1.
	 * With the single backend used here, nextIndex 1 equals size 1, so the first error rejects at
	 * once. `index` must be a valid position in the list.
	 */
	private Future<JsonObject> queryBackends( final String command, final String jsonString, final int index, final Exception firstError )
	{
		if ( index >= _backends.size() )
		{
			throw new IllegalArgumentException( "index >= _backends.size()" );
		}

		return _backends.get( index ).request( command, jsonString )
				.recover( new Recovering<Exception, JsonObject>( Exception.class )
				{
					@Override
					public Result<JsonObject> recover( Exception e )
					{
						int nextIndex = index + 1;
						Exception newError = firstError != null ? firstError : e;

						// Retrying is pointless with no backend left or with no connectivity
						// reported by the registry, so the original error is surfaced.
						if ( nextIndex >= _backends.size() || !_registry.connectivity.isConnected() )
						{
							return reject( newError );
						}
						else
						{
							// tailRec makes this recovery follow the next attempt's future.
							return tailRec( queryBackends( command, jsonString, nextIndex, newError ) );
						}
					}
				} );
	}

	private Future<Boolean> revokeGdprConsent()
	{
		String request = revokeGdprConsentRequest();
		Future<JsonObject> backendFuture = _backends.get( 0 ).request( "app/deny_gdpr", request );
		backendFuture.then( _report.errors() );
		return backendFuture
				.then( _parseGdprResponse );
	}

	private String revokeGdprConsentRequest()
	{
		return prepareRequest().toString();
	}

	/**
	 * Sends the auction id with status NoAdsLoaded and omits winLineItemSid.
	 */
	private String rtbNoWinnerRequest( String auctionId )
	{
		JsonObject playerRequest = prepareRequest();
		JsonObject rtbAuction = new JsonObject();
		rtbAuction.addProperty( "sid", auctionId );
		rtbAuction.addProperty( "status", RtbAuctionFinishedStatus.NoAdsLoaded.getCode() );
		playerRequest.add( "rtbAuction", rtbAuction );
		return playerRequest.toString();
	}

	private String rtbWinnerRequest( String auctionId, LineItem winner )
	{
		JsonObject playerRequest = prepareRequest();
		JsonObject rtbAuction = new JsonObject();
		rtbAuction.addProperty( "sid", auctionId );
		rtbAuction.addProperty( "status", RtbAuctionFinishedStatus.Completed.getCode() );
		// The winning line item is identified by its id.
		rtbAuction.addProperty( "winLineItemSid", winner.getId() );
		playerRequest.add( "rtbAuction", rtbAuction );
		return playerRequest.toString();
	}

	private String waterfallRequests(List<WaterfallRequest> requests)
	{
		JsonObject playerRequest = prepareRequest();
		JsonArray array = new JsonArray();
		for ( WaterfallRequest request : requests )
		{
			array.add( request.toJson() );
		}
		playerRequest.add( "waterfalls", array );
		return playerRequest.toString();
	}

	@Override
	public Future<Boolean> changeGdprConsent(boolean isGranted)
	{
		if ( isGranted )
		{
			return grantGdprConsent();
		}
		else
		{
			return revokeGdprConsent();
		}
	}

	@Override
	public Future<WaterfallResponse> getWaterfalls(List<WaterfallRequest> requests)
	{
		String request = waterfallRequests( requests );
		Future<JsonObject> response = queryBackends( "app/waterfall/batch_get", request, 0, null );
		Future<WaterfallResponse> future = response
				.then( _parseWaterfallResponse )
				.recover( _wrap.errors() );
		// The report branch is attached after wrapping, so it observes the same outcome the caller
		// receives.
		future.then( _report.errors() );
		return future;
	}

	@Override
	public Future<HelloResponse> hello()
	{
		// Uses the fallback path starting at backend 0, with no prior error.
		Future<HelloResponse> future = queryBackends( "app/hello", helloRequest(), 0, null )
			.then( _parseHelloResponse )
			.recover( _wrap.errors() );
		future.then( _report.errors() );
		return future;
	}

	@Override
	public Future<Boolean> helloRtb(JsonObject rtb)
	{
		String request = helloRtbRequest(rtb);
		Future<JsonObject> backendFuture = _backends.get( 0 ).request( "app/rtb/hello", request );
		backendFuture.then( _report.errors() );
		return backendFuture
				.then( _parseRtbHelloResponse );
	}

	@Override
	public void notifyRtbNoWinner(String auctionId)
	{
		String request = rtbNoWinnerRequest(auctionId);
		// Fire-and-forget: the result is dropped, and only errors are reported to the server log.
		_backends.get( 0 ).request( "app/rtb/notify", request ).then( _report.errors() );
	}

	@Override
	public void notifyRtbWinner(String auctionId, LineItem winner)
	{
		String request = rtbWinnerRequest(auctionId, winner);
		_backends.get( 0 ).request( "app/rtb/notify", request ).then( _report.errors() );
	}

	@Override
	public void sendCustomReports( List<CustomReport> reports )
	{
		String request = customReport( reports );
		// Report sends use the console-only reporter.
		_backends.get( 0 ).request( "app/report/track", request ).then( _consoleReport.errors() );
	}

	@Override
	public void sendLineitemReports( List<LineItemReport> reports )
	{
		String requestString = lineitemReport( reports );
		_backends.get( 0 ).request( "app/report/track", requestString ).then( _consoleReport.errors() );
	}
}
