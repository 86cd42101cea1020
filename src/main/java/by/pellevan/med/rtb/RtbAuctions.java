/*
 * Maps each waterfall id to its server auction id; add replaces any earlier auction for the same
 * waterfall. A winner or no-winner notice removes the entry before telling the server, so a second
 * notice for that waterfall finds nothing and sends nothing.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;

import java.util.HashMap;

/**
 * The server's open RTB auctions, one per waterfall at most. An auction ends with the first
 * notice of its outcome.
 */
public final class RtbAuctions {
    private final Registry _registry;
    private final HashMap<String, String> _auctionIds = new HashMap<String, String>();

    public RtbAuctions(Registry registry) {
        _registry = registry;
    }

    public void add(String waterfallId, String auctionId) {
        _auctionIds.put(waterfallId, auctionId);
    }

    public boolean hasAuction(String waterfallId) {
        return _auctionIds.containsKey(waterfallId);
    }

    public void notifyRtbWinner(LineItem winner) {
        // The winner's own waterfall id picks the auction.
        final String auctionId = _auctionIds.remove(winner.getWaterfallId());
        if (auctionId != null) {
            _registry.server.notifyRtbWinner(auctionId, winner);
        }
    }

    public void notifyRtbNoWinner(String waterfallId) {
        final String auctionId = _auctionIds.remove(waterfallId);
        if (auctionId != null) {
            _registry.server.notifyRtbNoWinner(auctionId);
        }
    }
}
