package by.pellevan.med.network;

/**
 * A request to the ad server failed.
 */
public abstract class NetworkException extends Exception
{
	public NetworkException()
	{
	}

	public NetworkException( Throwable cause )
	{
		super( cause );
	}
}
