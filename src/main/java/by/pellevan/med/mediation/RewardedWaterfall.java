/*
 * Keeps Waterfall's walk and show behaviour unchanged, adding no members of its own.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.common.Registry;

public final class RewardedWaterfall extends Waterfall {
    public RewardedWaterfall(WaterfallBus bus, Registry registry) {
        super(bus, registry);
    }
}
