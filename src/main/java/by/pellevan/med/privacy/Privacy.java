/*
 * Holds the player's device ids and GDPR state. init must run before any consent change, because
 * it creates the persistent cache that setConsent writes to and loads a consent saved by an
 * earlier run. Grant and revoke store the new consent with the current time in seconds, then tell
 * the server. A hello's player reply sets whether GDPR applies.
 */
package by.pellevan.med.privacy;

import android.content.Context;
import android.provider.Settings;

import by.pellevan.med.SayMedConfig;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.DefaultFields;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.config.PersistentCache;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.PlayerResponse;

/**
 * The player's ids and GDPR consent. A consent given here is kept on the device and sent to the
 * server; the server's consent is taken only while none is given here.
 */
public final class Privacy {
    private final ContextReference _contextReference;
    private final ServerLog _serverLog;
    private final ServerFacade _server;
    private PersistentCache _cache;
    private String _deviceId;

    /**
     * Stays Unknown, with timestamp 0, until init loads a saved pair or a consent is set.
     */
    private UserGdprConsent _consent = UserGdprConsent.Unknown;
    private long _consentTimestamp = 0;
    /**
     * Null until the server said.
     */
    private Boolean _isGdprApplicable = null;

    public Privacy(ContextReference contextReference, ServerLog serverLog, ServerFacade server) {
        _contextReference = contextReference;
        _serverLog = serverLog;
        _server = server;
    }

    public void init(SayMedConfig sdkConfig) {
        _deviceId = sdkConfig.getDeviceId();
        _cache = new PersistentCache("privacy", "gdpr", _serverLog, _contextReference.getAppContext());
        // Both keys must be present, so a half-written pair leaves the consent Unknown.
        final Integer consent = _cache.getInteger(DefaultFields.gdprConsent);
        final Long timestamp = _cache.getLong(DefaultFields.gdprConsentTimestamp);
        if (consent != null && timestamp != null) {
            _consent = UserGdprConsent.valueOf(consent);
            _consentTimestamp = timestamp;
        }
    }

    public String getIdfa() {
        return _deviceId;
    }

    public String getIdfv() {
        final Context context = _contextReference.getAppContext();
        // Null when the context reference has no app context.
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public UserGdprConsent getCurrentGdprConsent() {
        return _consent;
    }

    /**
     * In seconds; 0 while the consent is unknown.
     */
    public long getCurrentGdprConsentTimestamp() {
        return _consentTimestamp;
    }

    public Boolean isGdprApplicable() {
        return _isGdprApplicable;
    }

    public void grantGdprConsent() {
        // Milliseconds are cut down to whole seconds; for example, 5999 ms gives 5.
        setConsent(UserGdprConsent.Granted, System.currentTimeMillis() / 1000);
        // The consent is stored locally first, so it changes at once, before the server answers.
        _server.changeGdprConsent(true);
    }

    public void revokeGdprConsent() {
        setConsent(UserGdprConsent.Revoked, System.currentTimeMillis() / 1000);
        _server.changeGdprConsent(false);
    }

    public void onPlayerResponse(PlayerResponse player) {
        // Overwritten by every player reply, so this stays null only until the first reply
        // arrives.
        _isGdprApplicable = player.isGdprApplicable();
        if (_consent == UserGdprConsent.Unknown && player.getGdprConsent() != UserGdprConsent.Unknown) {
            setConsent(player.getGdprConsent(), player.getGdprConsentTs());
        }
    }

    private void setConsent(UserGdprConsent consent, long timestamp) {
        _consent = consent;
        _consentTimestamp = timestamp;
        // Consent and timestamp are written in one edit, which keeps together the pair that init
        // reads.
        _cache.edit()
                .putInteger(DefaultFields.gdprConsent, consent.getValue())
                .putLong(DefaultFields.gdprConsentTimestamp, timestamp)
                .apply();
    }
}
