package by.pellevan.med.network;

import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;

/**
 * Makes every failure of a request a NetworkException: one that is already passes as it is, any
 * other (a parse error, say) is wrapped in UnexpectedNetworkException.
 */
public class WrapNetworkErrors
{
	public <E> Recovering<Exception, E> errors()
	{
		return new Recovering<Exception, E>( Exception.class )
		{
			@Override
			public Result<E> recover( Exception e )
			{
				return reject( e instanceof NetworkException ? e : new UnexpectedNetworkException( e ) );
			}
		};
	}
}
