/*
 * Error sink attached to futures as a Mapping. Successful values are ignored. Errors are logged
 * when they are not network exceptions, or when they are unexpected network ones, to the server
 * log if one was given and to the console otherwise.
 */
package by.pellevan.med.network;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ServerLog;

public class ReportNetworkErrors extends Mapping<Object, Void>
{
	private final ServerLog _serverLog;

	public ReportNetworkErrors()
	{
		_serverLog = null;
	}

	public ReportNetworkErrors(ServerLog serverLog)
	{
		_serverLog = serverLog;
	}

	/**
	 * The same instance is cast to any input type. This works because map ignores its argument.
	 */
	public <E> Mapping<E, Void> errors()
	{
		return (Mapping<E, Void>) this;
	}

	@Override
	public Result<Void> map(Object o) throws Exception
	{
		return result();
	}

	@Override
	public Result<Void> recover(Exception e)
	{
		// A NetworkException that is not an UnexpectedNetworkException is dropped without logging.
		if ( e instanceof UnexpectedNetworkException
				|| !( e instanceof NetworkException ) )
		{
			if (_serverLog == null)
			{
				ConsoleLog.log( LogLevel.Error, "", e );
			}
			else
			{
				_serverLog.logException( e, "ReportNetworkErrors" );
			}
		}

		return result();
	}
}
