package by.pellevan.med.network;

/**
 * A failure that a device meets in normal use, such as no route to the server; not reported.
 */
public class ExpectedNetworkException extends NetworkException
{
	public ExpectedNetworkException( Throwable cause )
	{
		super( cause );
	}
}
