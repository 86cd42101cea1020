/*
 * Lists the calls the SDK makes to the ad server. Consent changes, waterfall batches, hello and
 * RTB setup return futures; auction notices and report batches are sent with nothing to wait on.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.log.CustomReport;
import by.pellevan.med.log.LineItemReport;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * The ad server's commands.
 */
public interface ServerInterface
{
	Future<Boolean> changeGdprConsent( boolean isGranted );

	Future<WaterfallResponse> getWaterfalls( List<WaterfallRequest> requests );

	Future<HelloResponse> hello();

	Future<Boolean> helloRtb( JsonObject rtb );

	void notifyRtbNoWinner( String auctionId );

	void notifyRtbWinner( String auctionId, LineItem winner );

	void sendCustomReports( List<CustomReport> reports );

	void sendLineitemReports( List<LineItemReport> reports );
}
