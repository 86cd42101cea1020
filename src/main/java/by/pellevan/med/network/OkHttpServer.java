/*
 * Sends JSON commands to one server over HTTP/1.1 with OkHttp and delivers the parsed reply as a
 * Future. send POSTs the body to "<address>/<command>", adds a country header in dev setups and
 * resolves or rejects a HandlerPromise bound to the registry's handler from OkHttp's async
 * callbacks. request then maps the Response through ResponseToJson. A non-200 status becomes
 * BadResponseCodeException carrying the error body, a 200 with a body is parsed into a JsonObject
 * and a missing body becomes EmptyBodyException.
 */
package by.pellevan.med.network;

import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpServer implements ServerBackend
{
	private class ResponseToJson extends Mapping<Response, JsonObject>
	{
		@Override
		public Result<JsonObject> map( Response response )
		{
			// Set only on the two failure branches. The success branch returns from inside the
			// try.
			Exception error;
			if ( response.code() != 200 )
			{
				error = new BadResponseCodeException( response.request().url().toString(), response.code(), getFinalErrorBody( response ) );
			}
			else if ( response.body() != null )
			{
				try
				{
					Reader responseBodyReader = response.body().charStream();
					// The reply must be a top-level JSON object. Gson I/O failures while reading
					// the stream become ExpectedNetworkException.
					return result( parser.parse( responseBodyReader ).getAsJsonObject() );
				}
				catch (JsonIOException e)
				{
					return reject( new ExpectedNetworkException( e ) );
				}
				finally
				{
					// Closes the body on every exit from the parse branch, including after a
					// successful return. A failure to close is logged rather than replacing the
					// result.
					try
					{
						response.body().close();
					}
					catch ( Exception e )
					{
						_registry.serverLog.logException( e, "OkHttpServer.ResponseToJson" );
					}
				}
			}
			else
			{
				error = new EmptyBodyException( response.request().url().toString() );
			}

			return reject( error );
		}
	}

	private static final MediaType JSON = MediaType.get( "application/json; charset=utf-8" );
	private static final JsonParser parser = new JsonParser();

	private static OkHttpClient.Builder getClientBuilder()
	{
		// Restricts the client to HTTP/1.1 only.
		return new OkHttpClient.Builder()
				.protocols( Collections.singletonList( Protocol.HTTP_1_1 ) );
	}

	/**
	 * Reads the whole body as text for the error message, and returns null when there is no body
	 * or reading it fails.
	 */
	private static String getFinalErrorBody( Response response )
	{
		if ( response.body() == null )
		{
			return null;
		}

		try
		{
			return response.body().string();
		}
		catch ( Exception ignored )
		{
		}
		return null;
	}

	private final String _serverAddress;
	private final Registry _registry;
	private final OkHttpClient _httpClient;
	/**
	 * Set by withTestCountry after construction and read on every send. Null or empty means no
	 * header is sent.
	 */
	private String _testCountry = null;

	private final ResponseToJson toJson = new ResponseToJson();

	public OkHttpServer( String serverAddress, Registry registry )
	{
		_serverAddress = serverAddress;
		_registry = registry;
		_httpClient = getClientBuilder().build();
	}

	private Future<Response> send(String command, String jsonRequest)
	{
		Request.Builder requestBuilder = new Request.Builder()
				.url( this._serverAddress + "/" + command )
				.post( RequestBody.create( JSON, jsonRequest ) );
		// region Special dev logic that just sets a country header
		if ( _testCountry != null && !_testCountry.isEmpty() )
		{
			requestBuilder.addHeader( "X-Client-Country", _testCountry );
		}
		// endregion
		final Request request = requestBuilder.build();

		final HandlerPromise<Response> promise = new HandlerPromise<>( _registry.handler );
		_httpClient.newCall( request ).enqueue( new Callback()
		{
			@Override
			public void onFailure( Call call, IOException e )
			{
				// Network failures such as timeouts or no connection are rejected as expected
				// errors. Exceptions thrown by the promise itself are logged so they do not escape
				// OkHttp's callback thread.
				try
				{
					promise.reject( new ExpectedNetworkException( e ) );
				}
				catch ( Exception ex )
				{
					_registry.serverLog.logException( ex, "OkHttpServer.send.onFailure" );
				}
			}

			@Override
			public void onResponse( Call call, Response response )
			{
				try
				{
					// Any HTTP response, whatever its status, resolves the promise; status checks
					// happen in ResponseToJson.
					promise.resolve( response );
				}
				catch ( Exception e )
				{
					_registry.serverLog.logException( e, "OkHttpServer.send.onResponse" );
				}
			}
		});

		return promise.getFuture();
	}

	@Override
	public Future<JsonObject> request( String command, String jsonRequest )
	{
		return send( command, jsonRequest ).then( toJson );
	}

	/**
	 * Returns this so it can be chained onto the constructor.
	 */
	public OkHttpServer withTestCountry(String country)
	{
		_testCountry = country;

		return this;
	}
}
