/*
 * Watches waterfall events on the bus and, for waterfalls that have an auction in RtbAuctions,
 * reports the outcome and strips RTB line items from the registry config so the waterfall carries
 * on as a plain one. A ready item is reported as the auction winner, and a failed waterfall as
 * having no winner. Attempts are only checked for an RTB item running in a waterfall that has no
 * auction.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;

public class RtbObserver extends WaterfallBus.Listener {

    private final Registry _registry;
    private final RtbAuctions _auctions;

    public RtbObserver(Registry registry, RtbAuctions auctions) {
        _registry = registry;
        _auctions = auctions;
    }

    private void convertToSimpleWaterfall(String waterfallId) {
        _registry.config.removeRtbLineItemsFromWaterfall(waterfallId);
    }

    /**
     * A waterfall counts as RTB only when an auction is registered for its id; the line item's own
     * RTB flag is not consulted here.
     */
    private boolean isRtbWaterfall(String waterfallId) {
        return _auctions.hasAuction(waterfallId);
    }

    private void notifyRtbNoWinner(String waterfallId) {
        _auctions.notifyRtbNoWinner(waterfallId);
    }

    private void notifyRtbWinner(LineItem lineItem) {
        _auctions.notifyRtbWinner(lineItem);
    }

    @Override
    public void onItemAttempt(LineItem lineItem) {
        // An RTB item outside an RTB waterfall is only logged. The attempt itself goes ahead.
        if (lineItem.isRtbLineItem()) {
            if (!isRtbWaterfall(lineItem.getWaterfallId())) {
                _registry.serverLog.logError(lineItem, ErrorCodes.RTB_ITEM_IN_SIMPLE_WATERFALL,
                        String.format("%s is rtb, but waterfall is not", lineItem.toString()));
            }
        }
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        // A non-auction waterfall skips both steps. Otherwise RTB items are removed from the
        // config before the auction is told the winner.
        if (isRtbWaterfall(lineItem.getWaterfallId())) {
            convertToSimpleWaterfall(lineItem.getWaterfallId());
            notifyRtbWinner(lineItem);
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int error, String reason) {
        // Only the waterfall id decides what happens here, so a failure in a waterfall without an
        // auction leaves the config unchanged.
        if (isRtbWaterfall(waterfallId)) {
            convertToSimpleWaterfall(waterfallId);
            notifyRtbNoWinner(waterfallId);
        }
    }
}
