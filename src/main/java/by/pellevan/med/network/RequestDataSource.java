package by.pellevan.med.network;

/**
 * What every request body starts from: the app's key and the player.
 */
public interface RequestDataSource
{
	String getAppKey();

	PlayerRequest getPlayer();
}
