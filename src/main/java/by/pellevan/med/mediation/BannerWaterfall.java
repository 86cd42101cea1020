package by.pellevan.med.mediation;

import android.view.View;

import by.pellevan.med.common.Registry;

/**
 * A banner stays shown until it is replaced or hidden, so its dismissal comes from the SDK, not
 * from the network.
 */
public final class BannerWaterfall extends Waterfall {
    public BannerWaterfall(WaterfallBus bus, Registry registry) {
        super(bus, registry);
    }

    public View getBannerView() {
        return getShowingAdapter() == null ? null : getShowingAdapter().getBannerView();
    }

    public void close() {
        if (isShowing()) {
            dismissShowing();
        }
    }
}
