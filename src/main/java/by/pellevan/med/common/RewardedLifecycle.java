/*
 * Rewarded placement: maps PlacementLifecycle's callbacks onto RewardedListener. The reward and
 * the dismissal come as separate bus events, so onRewardedCompleted and onRewardedDismissed fire
 * independently, and dismissal also triggers the inherited refetch.
 */
package by.pellevan.med.common;

import by.pellevan.med.AdType;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.mediation.RewardedWaterfall;

public final class RewardedLifecycle extends PlacementLifecycle<RewardedListener> {
    public RewardedLifecycle(RewardedWaterfall waterfall, Registry registry) {
        super(waterfall, registry);
    }

    @Override
    public AdType getAdType() {
        return AdType.Rewarded;
    }

    @Override
    public void fireShowFailed(String reason) {
        for (RewardedListener listener : getListeners()) {
            listener.onRewardedShowFailed(reason);
        }
    }

    @Override
    protected void fireReady() {
        for (RewardedListener listener : getListeners()) {
            listener.onRewardedReady();
        }
    }

    @Override
    protected void fireShown() {
        for (RewardedListener listener : getListeners()) {
            listener.onRewardedShown();
        }
    }

    @Override
    protected void fireClicked() {
        for (RewardedListener listener : getListeners()) {
            listener.onRewardedClicked();
        }
    }

    @Override
    protected void fireRewarded() {
        for (RewardedListener listener : getListeners()) {
            listener.onRewardedCompleted();
        }
    }

    @Override
    protected void fireDismissed() {
        for (RewardedListener listener : getListeners()) {
            listener.onRewardedDismissed();
        }
    }
}
