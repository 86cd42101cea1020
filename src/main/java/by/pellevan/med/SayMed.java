package by.pellevan.med;

import android.app.Activity;

import by.pellevan.med.common.Registry;

public final class SayMed {
    public static final String SDK_NAME = "SayMed";
    public static final int SDK_VERSION = 2020042100;

    private static final Runnable fetchBannerOp = null;
    private static final Runnable fetchInterstitialOp = null;
    private static final Runnable fetchRewardedOp = null;
    private static final Runnable grantGdprConsentOp = null;
    private static final Runnable hideBannerOp = null;
    private static final Runnable onPauseOp = null;
    private static final Runnable onResumeOp = null;
    private static final Runnable revokeGdprConsentOp = null;
    private static final Runnable showInterstitialOp = null;
    private static final Runnable showRewardedOp = null;
    private static Runnable stopInterstitialFetchingOp;
    /**
     * SDK_VERSION is a compile-time constant, so it is already set when this initializer runs.
     */
    public static final String SDK_CANONICAL_VERSION = sdkCanonicalVersion();

    // formats SDK_VERSION (yyyyMMddNN) as "yyyy.MM.dd.NN"
    private static String sdkCanonicalVersion() {
        // Needs at least ten digits. Fewer make substring throw StringIndexOutOfBoundsException,
        // and digits past the tenth are dropped.
        String string = Integer.toString(SDK_VERSION);
        return string.substring(0, 4) + "." + string.substring(4, 6) + "." + string.substring(6,8 ) + "." + string.substring(8, 10);
    }

    /**
     * All work goes through the single manager instance.
     */
    static SayMedManager getInstance() {
        return SayMedManager.getInstance();
    }

    private static Registry getRegistry() {
        return getInstance().getRegistry();
    }

    public static void addBannerListener(BannerListener listener) {
    }

    public static void addInterstitialListener(InterstitialListener listener) {
    }

    public static void addLogPlugin(LogPlugin plugin) {
    }

    public static void addRewardedListener(RewardedListener listener) {
    }

    public static UserGdprConsent getCurrentGdprConsent() {
        return getInstance().getCurrentGdprConsent();
    }

    public static Boolean isGdprApplicable() {
        return null;
    }

    public static boolean hasInterstitial() {
        return false;
    }

    public static boolean hasRewarded() {
        return false;
    }

    public static void init(SayMedConfig config, Activity activity) {
    }

    public static void start() {
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void showBanner(BannerPosition pos) {
    }

    public static void fetchBanner() {
    }

    public static void hideBanner() {
    }

    public static void showInterstitial() {
    }

    public static void fetchInterstitial() {
    }

    public static void stopInterstitialFetching() {
    }

    public static void showRewarded() {
    }

    public static void fetchRewarded() {
    }

    public static void grantGdprConsent() {
    }

    public static void revokeGdprConsent() {
    }
}
