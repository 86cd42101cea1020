// Stand-in for an ad network's SDK and its adapter (real ad networks can't be had here). It needs
// the hello's appId to initialize, gives a random RTB token, answers fetches by the placement id
// ("nofill..." gives no fill, "error..." an error, others are ready) and shows plain coloured
// views built in code.
package by.pellevan.standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.network.PluginInitConfig;
import by.pellevan.med.plugins.AdAdapter;
import by.pellevan.med.plugins.InitAdapter;
import by.pellevan.med.plugins.Plugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbAdapter;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

public final class StandInAdNetwork extends Plugin {
    /**
     * The stub reports itself under AdMob's network id, so configs, tokens and line items for that
     * id reach it, though none of its behaviour comes from that network's SDK.
     */
    private static final PluginNetwork NETWORK = PluginNetwork.AdMob;

    private static final int INTERSTITIAL_COLOR = 0xFF1565C0;
    private static final int REWARDED_COLOR = 0xFF2E7D32;
    private static final int BANNER_COLOR = 0xFFFFC107;
    private static final int BANNER_HEIGHT_DP = 50;

    @Override
    public PluginNetwork getNetwork() {
        return NETWORK;
    }

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public InitAdapter createInitAdapter(final PluginDeps deps) {
        return new InitAdapter() {
            @Override
            public PluginNetwork getPluginNetwork() {
                return NETWORK;
            }

            @Override
            public boolean needsConfiguration() {
                return true;
            }

            @Override
            public boolean needsAppStarted() {
                return true;
            }

            @Override
            public void init(Listener listener) {
                final PluginInitConfig config = deps.config.getInitConfig(NETWORK);
                final JsonObject json = config == null ? null : config.getJson();
                final JsonElement appId = json == null ? null : json.get("appId");
                // A real SDK refuses to start without the app's id from the network's dashboard
                if (appId != null && appId.isJsonPrimitive() && !appId.getAsString().isEmpty()) {
                    listener.onInitialized(this);
                } else {
                    deps.log.logError(NETWORK, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                            "No appId in the hello's config");
                    listener.onError(this);
                }
            }
        };
    }

    @Override
    public RtbAdapter createRtbAdapter(final PluginDeps deps) {
        return new RtbAdapter() {
            @Override
            public Future<RtbToken> getToken() {
                // A network's SDK supplies its own bidding token; this stub makes a new random one
                // on every call and resolves it at once on deps.handler.
                final RtbToken token = new RtbToken(NETWORK, "standin-token-" + UUID.randomUUID());
                return Futures.result(token, deps.handler);
            }

            @Override
            public PluginNetwork getNetwork() {
                return NETWORK;
            }
        };
    }

    @Override
    public AdAdapter createAdAdapter(LineItem lineItem, PluginDeps deps) {
        return new StandInAdAdapter(lineItem, deps);
    }

    private static final class StandInAdAdapter extends AdAdapter {
        private final LineItem _lineItem;
        private final PluginDeps _deps;
        private Listener _listener;
        private Dialog _dialog;
        private TextView _bannerView;

        StandInAdAdapter(LineItem lineItem, PluginDeps deps) {
            _lineItem = lineItem;
            _deps = deps;
        }

        @Override
        public void fetch(final Listener listener) {
            _listener = listener;
            final String placementId = _lineItem.getPlacementId();
            // Answered later on the handler, as a network's load is, never inside the caller
            _deps.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A network answers a fetch from its own demand, but the stub picks the
                    // outcome from the placement id's prefix alone, so the test data decides each
                    // line item's result; it never calls onExpired.
                    if (placementId.startsWith("nofill")) {
                        listener.onNoFill();
                    } else if (placementId.startsWith("error")) {
                        listener.onError(ErrorCodes.PLUGIN_INTERNAL_ERROR,
                                "Stand-in error for placement " + placementId);
                    } else {
                        listener.onReady();
                    }
                }
            });
        }

        @Override
        public void show(Activity activity) {
            if (_lineItem.getAdType() == AdType.Banner) {
                // The banner's view is already placed by the SDK; showing it only starts it
                _listener.onShowStarted();
                return;
            }
            if (activity == null || activity.isFinishing()) {
                _listener.onShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "No activity to show on");
                return;
            }
            final boolean isRewarded = _lineItem.getAdType() == AdType.Rewarded;
            // No creative is loaded: a fullscreen ad is a plain coloured view with one Close
            // button, and a tap anywhere else on it counts as a click.
            final FrameLayout content = new FrameLayout(activity);
            content.setBackgroundColor(isRewarded ? REWARDED_COLOR : INTERSTITIAL_COLOR);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    _listener.onClick();
                }
            });
            final Button close = new Button(activity);
            close.setText("Close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reward is earned by watching to the end, which Close stands for
                    if (isRewarded) {
                        _listener.onRewarded();
                    }
                    _dialog.dismiss();
                    _dialog = null;
                    _listener.onDismissed();
                }
            });
            content.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));

            _dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            // Only Close ends the ad, so the back key can't skip the dismissal's answers
            _dialog.setCancelable(false);
            _dialog.setContentView(content);
            _dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    _listener.onShowStarted();
                }
            });
            _dialog.show();
        }

        @Override
        public View getBannerView() {
            if (_lineItem.getAdType() != AdType.Banner) {
                return null;
            }
            if (_bannerView == null) {
                final Activity activity = _deps.contextReference.getActivity();
                if (activity == null) {
                    return null;
                }
                _bannerView = new TextView(activity);
                _bannerView.setText("Ad");
                _bannerView.setTextColor(Color.BLACK);
                _bannerView.setBackgroundColor(BANNER_COLOR);
                _bannerView.setGravity(Gravity.CENTER);
                _bannerView.setTextSize(18);
                final float density = activity.getResources().getDisplayMetrics().density;
                _bannerView.setHeight((int) (BANNER_HEIGHT_DP * density));
                _bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _listener.onClick();
                    }
                });
            }
            return _bannerView;
        }

        @Override
        public void destroy() {
            if (_dialog != null) {
                _dialog.dismiss();
                _dialog = null;
            }
        }
    }
}
