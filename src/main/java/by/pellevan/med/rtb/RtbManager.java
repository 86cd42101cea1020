package by.pellevan.med.rtb;

import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;

/**
 * Starts RTB at init: the session that sends the networks' tokens, and the observer that ends
 * the auctions.
 */
public final class RtbManager {
    private final Registry _registry;
    private final RtbAuctions _auctions;

    public RtbManager(Registry registry) {
        _registry = registry;
        _auctions = new RtbAuctions(registry);
    }

    public void init(WaterfallBus bus) {
        bus.addListener(0, new RtbObserver(_registry, _auctions));
        new RtbSession(_registry);
    }

    public RtbAuctions getAuctions() {
        return _auctions;
    }
}
