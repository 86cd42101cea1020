/*
 * Exposes the SDK as a static facade over the SayMedManager singleton. Listener registration, init
 * and the state queries run directly on the calling thread. The action calls (start, lifecycle,
 * banner, interstitial, rewarded and consent operations) are posted to the registry's handler
 * instead of running in place. Operations without arguments reuse preallocated Runnable constants,
 * so posting them creates no new object. start and showBanner allocate a new Runnable for each
 * call.
 */
package by.pellevan.med;

import android.app.Activity;

import by.pellevan.med.common.Registry;

public final class SayMed {
    public static final String SDK_NAME = "SayMed";
    public static final int SDK_VERSION = 2020042100;

    /**
     * Looks up the manager when it runs, not when it is posted, so it acts on whatever instance
     * getInstance returns at that moment.
     */
    private static final Runnable fetchBannerOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchBanner();
        }
    };
    private static final Runnable fetchInterstitialOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchInterstitial();
        }
    };
    private static final Runnable fetchRewardedOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchRewarded();
        }
    };
    private static final Runnable grantGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            getInstance().grantGdprConsent();
        }
    };
    private static final Runnable hideBannerOp = new Runnable() {
        @Override
        public void run() {
            getInstance().hideBanner();
        }
    };
    private static final Runnable onPauseOp = new Runnable() {
        @Override
        public void run() {
            getInstance().onPause();
        }
    };
    private static final Runnable onResumeOp = new Runnable() {
        @Override
        public void run() {
            getInstance().onResume();
        }
    };
    private static final Runnable revokeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            getInstance().revokeGdprConsent();
        }
    };
    private static final Runnable showInterstitialOp = new Runnable() {
        @Override
        public void run() {
            getInstance().showInterstitial();
        }
    };
    private static final Runnable showRewardedOp = new Runnable() {
        @Override
        public void run() {
            getInstance().showRewarded();
        }
    };
    private static Runnable stopInterstitialFetchingOp = new Runnable() {
        @Override
        public void run() {
            getInstance().stopInterstitialFetching();
        }
    };
    public static final String SDK_CANONICAL_VERSION = sdkCanonicalVersion();

    // formats SDK_VERSION (yyyyMMddNN) as "yyyy.MM.dd.NN"
    private static String sdkCanonicalVersion() {
        String version = Integer.toString(SDK_VERSION);
        // For example, the digits 1234567890 become "1234.56.78.90". A value with fewer than ten
        // digits would make substring throw during class initialisation.
        return version.substring(0, 4) + "." + version.substring(4, 6) + "." + version.substring(6, 8) + "." + version.substring(8, 10);
    }

    /**
     * Package-private, so classes in this package can reach the manager directly while apps go
     * through the static methods.
     */
    static SayMedManager getInstance() {
        return SayMedManager.getInstance();
    }

    private static Registry getRegistry() {
        return getInstance().getRegistry();
    }

    public static void addBannerListener(BannerListener listener) {
        getInstance().addBannerListener(listener);
    }

    public static void addInterstitialListener(InterstitialListener listener) {
        getInstance().addInterstitialListener(listener);
    }

    public static void addLogPlugin(LogPlugin plugin) {
        getInstance().addLogPlugin(plugin);
    }

    public static void addRewardedListener(RewardedListener listener) {
        getInstance().addRewardedListener(listener);
    }

    public static UserGdprConsent getCurrentGdprConsent() {
        return getInstance().getCurrentGdprConsent();
    }

    public static Boolean isGdprApplicable() {
        return getInstance().isGdprApplicable();
    }

    /**
     * Answers synchronously from the manager's current state, so a show that is still queued on
     * the handler is not yet reflected here.
     */
    public static boolean hasInterstitial() {
        return getInstance().canShowInterstitial();
    }

    public static boolean hasRewarded() {
        return getInstance().canShowRewarded();
    }

    /**
     * Runs on the caller's thread rather than being posted, unlike start.
     */
    public static void init(SayMedConfig config, Activity activity) {
        getInstance().init(config, activity);
    }

    public static void start() {
        // Each call posts a fresh Runnable, so repeated start calls each queue their own
        // invocation.
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().start();
            }
        });
    }

    public static void onPause() {
        getRegistry().handler.post(onPauseOp);
    }

    public static void onResume() {
        getRegistry().handler.post(onResumeOp);
    }

    /**
     * The parameter is final so the anonymous Runnable can capture it; the captured position is
     * the one passed to the manager when the task runs.
     */
    public static void showBanner(final BannerPosition pos) {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().showBanner(pos);
            }
        });
    }

    public static void fetchBanner() {
        getRegistry().handler.post(fetchBannerOp);
    }

    public static void hideBanner() {
        getRegistry().handler.post(hideBannerOp);
    }

    public static void showInterstitial() {
        getRegistry().handler.post(showInterstitialOp);
    }

    public static void fetchInterstitial() {
        getRegistry().handler.post(fetchInterstitialOp);
    }

    public static void stopInterstitialFetching() {
        getRegistry().handler.post(stopInterstitialFetchingOp);
    }

    public static void showRewarded() {
        getRegistry().handler.post(showRewardedOp);
    }

    public static void fetchRewarded() {
        getRegistry().handler.post(fetchRewardedOp);
    }

    public static void grantGdprConsent() {
        getRegistry().handler.post(grantGdprConsentOp);
    }

    public static void revokeGdprConsent() {
        getRegistry().handler.post(revokeGdprConsentOp);
    }
}
