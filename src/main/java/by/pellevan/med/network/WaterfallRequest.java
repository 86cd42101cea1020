/*
 * One waterfall's entry in a batch waterfall request, created through three factories: initial,
 * refresh with the last line item id, or failed. toJson always writes "sid" and adds "isFailed"
 * and "latestLineItemSid" only when they apply.
 */
package by.pellevan.med.network;

import com.google.gson.JsonObject;

public class WaterfallRequest
{
	private final String _id;
	private final String _latestLineItemId;
	private final boolean _isFailed;

	private WaterfallRequest(String id, String latestLineItemId, boolean isFailed)
	{
		_id = id;
		_latestLineItemId = latestLineItemId;
		_isFailed = isFailed;
	}

	public static WaterfallRequest failed(String id)
	{
		return new WaterfallRequest( id, null, true );
	}

	public static WaterfallRequest initial(String id)
	{
		return new WaterfallRequest( id, null, false );
	}

	public static WaterfallRequest refresh(String id, String latestLineItemId)
	{
		return new WaterfallRequest( id, latestLineItemId, false );
	}

	public String getLatestLineItemId()
	{
		return _latestLineItemId;
	}

	public String getWaterfallId()
	{
		return _id;
	}

	public boolean isFailed()
	{
		return _isFailed;
	}

	/**
	 * For example, refresh("w1", "li9") gives {"sid":"w1","latestLineItemSid":"li9"}, and
	 * failed("w1") gives {"sid":"w1","isFailed":true}.
	 */
	public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		json.addProperty( "sid", _id );
		if ( _isFailed )
		{
			json.addProperty( "isFailed", true );
		}
		if ( _latestLineItemId != null )
		{
			json.addProperty( "latestLineItemSid", _latestLineItemId );
		}

		return json;
	}
}
