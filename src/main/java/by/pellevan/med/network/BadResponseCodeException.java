/*
 * Builds the message for a non-200 HTTP reply from its status code, request URL and optional body
 * text.
 */
package by.pellevan.med.network;

class BadResponseCodeException extends UnexpectedNetworkException
{
	private final String _url;
	private final int _code;
	private final String _body;

	public BadResponseCodeException(String url, int code, String body)
	{
		_url = url;
		_code = code;
		_body = body;
	}

	private String getBodyMessage()
	{
		return _body == null ? "" : "\nBody:\n" + _body;
	}

	@Override
	public String getMessage()
	{
		// For code 500, this gives "(500) for url " followed by the URL, then a "Body:" section
		// only when a body string was captured.
		return "(" + _code + ") for url " + _url + getBodyMessage();
	}
}
