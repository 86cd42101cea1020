/*
 * Keeps Waterfall's walk and show behaviour unchanged, adding no members of its own.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.common.Registry;

public final class InterstitialWaterfall extends Waterfall {
    public InterstitialWaterfall(WaterfallBus bus, Registry registry) {
        super(bus, registry);
    }
}
