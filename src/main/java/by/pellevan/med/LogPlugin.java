package by.pellevan.med;

/**
 * Told of each impression: fullscreen and banner ads when they start showing, rewarded ads when
 * the reward is given.
 */
public interface LogPlugin {
    void logImpression(LineItem lineItem);
}
