/*
 * Callbacks RewardedLifecycle makes; completion and dismissal arrive as separate waterfall events.
 */
package by.pellevan.med;

public interface RewardedListener {
    void onRewardedReady();

    void onRewardedShown();

    void onRewardedShowFailed(String reason);

    void onRewardedClicked();

    void onRewardedCompleted();

    void onRewardedDismissed();
}
