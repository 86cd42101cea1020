/*
 * Result of a waterfall batch request. Each ParsedWaterfall pairs the parsed WaterfallData with
 * its auction id and the raw JSON it came from. The JSON is wrapped in WaterfallJson, tagged with
 * the waterfall's own id.
 */
package by.pellevan.med.network;

import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonObject;

import java.util.List;

public class WaterfallResponse
{
	private final List<ParsedWaterfall> _waterfalls;

	public WaterfallResponse(List<ParsedWaterfall> waterfalls)
	{
		_waterfalls = waterfalls;
	}

	public List<ParsedWaterfall> getWaterfalls()
	{
		return _waterfalls;
	}

	public static class ParsedWaterfall
	{
		private final WaterfallData _waterfall;
		private final String _auctionId;
		private final WaterfallJson _json;

		/**
		 * The waterfall must be non-null, because its id is read here to tag the raw JSON.
		 */
		public ParsedWaterfall( WaterfallData waterfall, String auctionId, JsonObject json )
		{
			_waterfall = waterfall;
			_auctionId = auctionId;
			_json = new WaterfallJson( waterfall.getId(), json );
		}

		public String getAuctionId()
		{
			return _auctionId;
		}

		public WaterfallJson getJson()
		{
			return _json;
		}

		public WaterfallData getWaterfall()
		{
			return _waterfall;
		}
	}

	/**
	 * Raw waterfall JSON paired with its waterfall id, so the object can be looked up or stored
	 * without the parsed data.
	 */
	public static class WaterfallJson
	{
		private final String _waterfallId;
		private final JsonObject _original;

		public WaterfallJson( String waterfallId, JsonObject original )
		{
			_waterfallId = waterfallId;
			_original = original;
		}

		public JsonObject getJson()
		{
			return _original;
		}

		public String getWaterfallId()
		{
			return _waterfallId;
		}
	}
}
