package by.pellevan.med.common;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import by.pellevan.med.AdType;
import by.pellevan.med.BannerListener;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.mediation.BannerWaterfall;

/**
 * Shows the network's banner view at the top or bottom of the activity's content, and replaces it
 * with a fresh one every refresh interval, fetched only while the app is in the foreground.
 */
public final class BannerLifecycle extends PlacementLifecycle<BannerListener> {
    private final BannerWaterfall _bannerWaterfall;
    private BannerPosition _position = BannerPosition.Bottom;
    /**
     * Whether the app wants the banner shown; a banner that gets ready meanwhile is shown at once.
     */
    private boolean _isVisible = false;
    private View _shownView;
    private RunnableRealTimer _refreshTimer;

    private final Runnable _fetchNext = new Runnable() {
        @Override
        public void run() {
            if (_isVisible) {
                _waterfall.fetch(_waterfallId);
            }
        }
    };

    private final Runnable _refresh = new Runnable() {
        @Override
        public void run() {
            _registry.lifecycle.runWhenForeground(_fetchNext);
        }
    };

    public BannerLifecycle(BannerWaterfall waterfall, Registry registry) {
        super(waterfall, registry);
        _bannerWaterfall = waterfall;
    }

    @Override
    public AdType getAdType() {
        return AdType.Banner;
    }

    public void show(BannerPosition position) {
        _position = position;
        _isVisible = true;
        if (_shownView != null) {
            _shownView.setLayoutParams(getLayoutParams());
        } else if (_waterfall.isReady()) {
            display();
        }
    }

    public void hide() {
        _isVisible = false;
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        removeView();
        _bannerWaterfall.close();
    }

    private FrameLayout.LayoutParams getLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                (_position == BannerPosition.Top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Replaces the banner shown, if any, with the ready one.
     */
    private void display() {
        final Activity activity = _registry.pluginDeps.contextReference.getActivity();
        if (activity == null) {
            return;
        }
        removeView();
        _bannerWaterfall.close();
        _waterfall.show(activity);
        _shownView = _bannerWaterfall.getBannerView();
        final ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(_shownView, getLayoutParams());
        startRefreshTimer();
    }

    private void removeView() {
        if (_shownView != null && _shownView.getParent() != null) {
            ((ViewGroup) _shownView.getParent()).removeView(_shownView);
        }
        _shownView = null;
    }

    private void startRefreshTimer() {
        if (_refreshTimer != null) {
            _refreshTimer.cancel();
        }
        _refreshTimer = new RunnableRealTimer(_registry, _registry.config.getBannerRefreshIntervalMillis(), _refresh);
        _refreshTimer.start();
    }

    /**
     * BannerListener has no show failure.
     */
    @Override
    public void fireShowFailed(String reason) {
    }

    @Override
    protected void fireReady() {
        for (BannerListener listener : getListeners()) {
            listener.onBannerReady();
        }
        if (_isVisible) {
            display();
        }
    }

    @Override
    protected void fireShown() {
        for (BannerListener listener : getListeners()) {
            listener.onBannerShown();
        }
    }

    @Override
    protected void fireClicked() {
        for (BannerListener listener : getListeners()) {
            listener.onBannerClicked();
        }
    }

    /**
     * A banner is dismissed when it is replaced or hidden: the refresh timer fetches the next.
     */
    @Override
    public void onDismissed(LineItem lineItem) {
    }

    /**
     * A refresh that found nothing leaves the banner shown and tries again an interval later.
     */
    @Override
    public void onWaterfallFailed(String waterfallId, int error, String message) {
        if (_isVisible && _shownView != null && waterfallId.equals(_waterfallId)) {
            startRefreshTimer();
        }
    }
}
