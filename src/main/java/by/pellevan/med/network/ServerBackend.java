package by.pellevan.med.network;

import by.pellevan.med.async.Future;

import com.google.gson.JsonObject;

/**
 * One address of the ad server: sends a command's JSON and resolves with the reply.
 */
public interface ServerBackend
{
	Future<JsonObject> request( String command, String json );
}
