/*
 * Callbacks BannerLifecycle makes to the app for its banner placement.
 */
package by.pellevan.med;

public interface BannerListener {
    void onBannerReady();

    void onBannerShown();

    void onBannerClicked();
}
