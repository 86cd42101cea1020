/*
 * Callbacks InterstitialLifecycle makes to the app, each fired on a matching waterfall event.
 */
package by.pellevan.med;

public interface InterstitialListener {
    void onInterstitialReady();

    void onInterstitialShown();

    void onInterstitialShowFailed(String reason);

    void onInterstitialClicked();

    void onInterstitialDismissed();
}
