/*
 * Turns the server's batch waterfall reply into a WaterfallResponse, as one step of an async
 * Mapping chain. Each waterfall keeps its sid, its optional RTB auction id and its raw JSON.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a batch reply. A line item that can't be parsed is logged and left out, so the rest of
 * its waterfall still works.
 */
public class WaterfallResponseParser extends Mapping<JsonObject, WaterfallResponse>
{
	private final ServerLog _serverLog;

	public WaterfallResponseParser( ServerLog serverLog )
	{
		_serverLog = serverLog;
	}

	@Override
	public Result<WaterfallResponse> map( JsonObject json )
	{
		List<WaterfallResponse.ParsedWaterfall> waterfalls = new ArrayList<>();
		// Only single line items are guarded; a missing waterfalls array, sid or lineItems array
		// is not caught here and makes map throw.
		for ( JsonElement waterfallElement : json.getAsJsonArray( "waterfalls" ) )
		{
			JsonObject waterfallJson = waterfallElement.getAsJsonObject();
			String sid = waterfallJson.get( "sid" ).getAsString();
			// Null when the waterfall has no RTB auction.
			String auctionId = waterfallJson.has( "rtbAuctionId" ) ? waterfallJson.get( "rtbAuctionId" ).getAsString() : null;

			List<LineItem> lineItems = new ArrayList<>();
			for ( JsonElement itemElement : waterfallJson.getAsJsonArray( "lineItems" ) )
			{
				try
				{
					// Each item is given its waterfall's sid. When fromJsonUnsafe throws, the item
					// is dropped, so a waterfall may end up with fewer items or with none.
					lineItems.add( LineItem.fromJsonUnsafe( itemElement.getAsJsonObject(), sid ) );
				}
				catch ( Exception e )
				{
					_serverLog.logError( ErrorCodes.INVALID_SERVER_DATA, "Invalid line item in waterfall " + sid + ": " + itemElement, e, "WaterfallResponseParser.map" );
				}
			}
			waterfalls.add( new WaterfallResponse.ParsedWaterfall( new WaterfallData( sid, lineItems ), auctionId, waterfallJson ) );
		}
		return result( new WaterfallResponse( waterfalls ) );
	}
}
