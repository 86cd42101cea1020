package by.pellevan.med.network;

/**
 * A failure that points at the server or the SDK, such as a bad reply; reported.
 */
public class UnexpectedNetworkException extends NetworkException
{
	public UnexpectedNetworkException()
	{
	}

	public UnexpectedNetworkException( Throwable cause )
	{
		super( cause );
	}
}
