/*
 * Snapshot of the device, session and consent data sent as the "player" object of every server
 * request. toJson writes a fixed set of keys plus the SDK version constant. The advertising id is
 * left out when it is null or empty, and the four screen keys are added only when screen metrics
 * are known. The consent must be non-null, because toJson reads its value.
 */
package by.pellevan.med.network;

import by.pellevan.med.SayMed;
import by.pellevan.med.UserGdprConsent;

import com.google.gson.JsonObject;

public class PlayerRequest
{

	private final String _idfa;
	private final String _idfv;
	private final UserGdprConsent _consent;
	private final long _consentTs;
	private final String _osVersion;
	private final String _deviceModel;
	private final String _sessionId;
	private final String _locale;
	private final Screen _screen;

	public PlayerRequest(String idfa, String idfv,
			UserGdprConsent consent, long consentTs,
			String osVersion, String deviceModel,
			String sessionId, String locale,
			Screen screen)
	{
		_idfa = idfa;
		_idfv = idfv;
		_consent = consent;
		_consentTs = consentTs;
		_osVersion = osVersion;
		_deviceModel = deviceModel;
		_sessionId = sessionId;
		_locale = locale;
		_screen = screen;
	}

	public JsonObject toJson()
	{
		JsonObject player = new JsonObject();

		// An empty idfa is treated the same as a missing one, so the key is left out rather than
		// sent as an empty string.
		if (_idfa != null && !_idfa.isEmpty())
		{
			player.addProperty( "idfa", _idfa );
		}
		player.addProperty( "idfv", _idfv );
		// Consent is sent as its numeric value, together with the timestamp the caller supplied.
		player.addProperty( "gdprConsent", _consent.getValue() );
		player.addProperty( "gdprConsentTs", _consentTs );
		player.addProperty( "sdkVersion", SayMed.SDK_VERSION );
		player.addProperty( "deviceOs", _osVersion );
		player.addProperty( "deviceName", _deviceModel );
		player.addProperty( "sessionId", _sessionId );
		player.addProperty( "locale", _locale );

		// All four screen keys are written together or not at all.
		if ( _screen != null )
		{
			player.addProperty( "screenWidth", _screen.screenWidthPixels );
			player.addProperty( "screenHeight", _screen.screenHeightPixels );
			player.addProperty( "xDpi", _screen.xDpi );
			player.addProperty( "yDpi", _screen.yDpi );
		}

		return player;
	}

	/**
	 * Screen size in pixels and the horizontal and vertical DPI, sent as screenWidth,
	 * screenHeight, xDpi and yDpi.
	 */
	public static class Screen
	{
		public final int screenWidthPixels;
		public final int screenHeightPixels;
		public final float xDpi;
		public final float yDpi;

		public Screen(int screenWidthPixels,
		              int screenHeightPixels,
		              float xDpi,
		              float yDpi)
		{
			this.screenWidthPixels = screenWidthPixels;
			this.screenHeightPixels = screenHeightPixels;
			this.xDpi = xDpi;
			this.yDpi = yDpi;
		}
	}
}
