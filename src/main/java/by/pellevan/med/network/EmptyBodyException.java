/*
 * Signals a reply with no body; its message names the requested URL.
 */
package by.pellevan.med.network;

class EmptyBodyException extends UnexpectedNetworkException
{
	private final String _url;

	public EmptyBodyException( String url )
	{
		_url = url;
	}

	@Override
	public String getMessage()
	{
		return "Empty body for url " + _url;
	}
}
