/*
 * Immutable player state parsed from the hello reply: whether GDPR applies, the stored consent
 * with its timestamp and the country. It is built only through Builder, which requires the GDPR
 * flag and defaults the optional parts.
 */
package by.pellevan.med.network;

import by.pellevan.med.UserGdprConsent;

public class PlayerResponse
{
	private final boolean _isGdprApplicable;
	private final UserGdprConsent _gdprConsent;
	private final long _gdprConsentTimestamp;
	private final String _country;

	private PlayerResponse(Builder builder)
	{
		_isGdprApplicable = builder._isGdprApplicable;
		_gdprConsent = builder._gdprConsent;
		_gdprConsentTimestamp = builder._gdprConsentTimestamp;
		_country = builder._country;
	}

	public String getCountry()
	{
		return _country;
	}

	public UserGdprConsent getGdprConsent()
	{
		return _gdprConsent;
	}

	public long getGdprConsentTs()
	{
		return _gdprConsentTimestamp;
	}

	public boolean isGdprApplicable()
	{
		return _isGdprApplicable;
	}

	public static class Builder
	{
		private final boolean _isGdprApplicable;

		/**
		 * Defaults used when the reply lacks a consent pair or a country: Unknown consent,
		 * timestamp 0 and a null country.
		 */
		private UserGdprConsent _gdprConsent = UserGdprConsent.Unknown;
		private long _gdprConsentTimestamp = 0;
		private String _country = null;

		public Builder( boolean isGdprApplicable )
		{
			_isGdprApplicable = isGdprApplicable;
		}

		public PlayerResponse build()
		{
			return new PlayerResponse( this );
		}

		public Builder withCountry( String country )
		{
			_country = country;
			return this;
		}

		/**
		 * Consent and timestamp are set together so they always describe the same decision.
		 */
		public Builder withGdprConsent( UserGdprConsent gdprConsent, long gdprConsentTimestamp )
		{
			_gdprConsent = gdprConsent;
			_gdprConsentTimestamp = gdprConsentTimestamp;
			return this;
		}
	}
}
