package by.pellevan.med.mediation;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.plugins.AdAdapter;
import by.pellevan.med.plugins.Plugin;
import by.pellevan.med.plugins.PluginReg;

import java.util.List;

/**
 * Walks one placement's waterfall: its line items are tried in order until one is ready, which is
 * kept until it is shown. Every step goes out on the bus. A walk that ends with nothing ready, and
 * a shown ad once dismissed, ask the server for the waterfall again.
 */
public abstract class Waterfall {
    private final WaterfallBus _bus;
    private final Registry _registry;

    /**
     * The walk in progress; an adapter's late answer to an abandoned walk is ignored.
     */
    private Walk _walk;
    private LineItem _readyItem;
    private AdAdapter _readyAdapter;
    private LineItem _showingItem;
    private AdAdapter _showingAdapter;

    protected Waterfall(WaterfallBus bus, Registry registry) {
        _bus = bus;
        _registry = registry;
    }

    /**
     * Does nothing while a walk is in progress or an ad is ready.
     */
    public void fetch(String waterfallId) {
        if (_walk != null || _readyAdapter != null) {
            return;
        }
        final WaterfallData waterfall = _registry.config.getWaterfall(waterfallId);
        if (waterfall == null) {
            fail(waterfallId, ErrorCodes.WATERFALL_MISSING_CONFIG, "No config for waterfall " + waterfallId);
        } else if (waterfall.getLineItems().isEmpty()) {
            fail(waterfallId, ErrorCodes.WATERFALL_EMPTY, "Waterfall " + waterfallId + " is empty");
        } else {
            _walk = new Walk(waterfallId, waterfall.getLineItems());
            _walk.attempt(0);
        }
    }

    public boolean isReady() {
        return _readyAdapter != null;
    }

    public boolean isShowing() {
        return _showingAdapter != null;
    }

    /**
     * Shows the ready ad; false when none is ready.
     */
    public boolean show(Activity activity) {
        if (_readyAdapter == null) {
            return false;
        }
        _showingItem = _readyItem;
        _showingAdapter = _readyAdapter;
        _readyItem = null;
        _readyAdapter = null;
        _bus.onShowRequested(_showingItem);
        _showingAdapter.show(activity);
        return true;
    }

    protected AdAdapter getShowingAdapter() {
        return _showingAdapter;
    }

    /**
     * The shown ad is gone: the bus hears it and the server is asked for the waterfall again.
     */
    protected void dismissShowing() {
        final LineItem item = _showingItem;
        _showingAdapter.destroy();
        _showingItem = null;
        _showingAdapter = null;
        _bus.onDismissed(item);
        _registry.server.refreshWaterfall(WaterfallRequest.refresh(item.getWaterfallId(), item.getId()));
    }

    private void fail(String waterfallId, int error, String message) {
        _bus.onWaterfallFailed(waterfallId, error, message);
        _registry.server.refreshWaterfall(WaterfallRequest.failed(waterfallId));
    }

    private final class Walk {
        private final String _waterfallId;
        private final List<LineItem> _lineItems;

        Walk(String waterfallId, List<LineItem> lineItems) {
            _waterfallId = waterfallId;
            _lineItems = lineItems;
        }

        /**
         * The item is attempted before its network's init is awaited, so that LineItemReporter
         * pairs an init error with its attempt. Only a missing plugin has no attempt.
         */
        void attempt(final int index) {
            if (index >= _lineItems.size()) {
                _walk = null;
                fail(_waterfallId, ErrorCodes.WATERFALL_NOFILL, "No line item of waterfall " + _waterfallId + " filled");
                return;
            }
            final LineItem item = _lineItems.get(index);
            final Plugin plugin = PluginReg.getPlugin(item.getNetwork());
            if (plugin == null) {
                _bus.onItemError(item, ErrorCodes.MISSING_PLUGIN, "No plugin for " + item);
                attempt(index + 1);
                return;
            }
            _bus.onItemAttempt(item);
            _registry.initManager.runWhenInitFinished(item.getNetwork(), new InitManager.InitCallable() {
                @Override
                public void call(boolean status) {
                    if (_walk != Walk.this) {
                        return;
                    }
                    if (!status) {
                        _bus.onItemError(item, ErrorCodes.PLUGIN_INIT_ERROR, "Init of " + item.getNetwork() + " failed");
                        attempt(index + 1);
                        return;
                    }
                    final AdAdapter adapter = plugin.createAdAdapter(item, _registry.pluginDeps);
                    adapter.fetch(new ItemListener(Walk.this, index, item, adapter));
                }
            });
        }
    }

    /**
     * Hears one line item's adapter, from its fetch to the end of its show.
     */
    private final class ItemListener implements AdAdapter.Listener {
        private final Walk _itemWalk;
        private final int _index;
        private final LineItem _item;
        private final AdAdapter _adapter;

        ItemListener(Walk walk, int index, LineItem item, AdAdapter adapter) {
            _itemWalk = walk;
            _index = index;
            _item = item;
            _adapter = adapter;
        }

        private boolean isCurrentAttempt() {
            return _walk == _itemWalk;
        }

        private boolean isShowing() {
            return _showingAdapter == _adapter;
        }

        @Override
        public void onReady() {
            if (!isCurrentAttempt()) {
                return;
            }
            _walk = null;
            _readyItem = _item;
            _readyAdapter = _adapter;
            _bus.onItemReady(_item);
        }

        @Override
        public void onNoFill() {
            if (!isCurrentAttempt()) {
                return;
            }
            _adapter.destroy();
            _bus.onItemNoFill(_item);
            _itemWalk.attempt(_index + 1);
        }

        @Override
        public void onError(int error, String message) {
            if (!isCurrentAttempt()) {
                return;
            }
            _adapter.destroy();
            _bus.onItemError(_item, error, message);
            _itemWalk.attempt(_index + 1);
        }

        @Override
        public void onExpired() {
            if (_readyAdapter != _adapter) {
                return;
            }
            _adapter.destroy();
            _readyItem = null;
            _readyAdapter = null;
            _bus.onItemExpired(_item);
        }

        @Override
        public void onShowStarted() {
            if (isShowing()) {
                _bus.onShowStarted(_item);
            }
        }

        @Override
        public void onShowFailed(int error, String message) {
            if (!isShowing()) {
                return;
            }
            _adapter.destroy();
            _showingItem = null;
            _showingAdapter = null;
            _bus.onShowFailed(_item, error, message);
        }

        @Override
        public void onClick() {
            if (isShowing()) {
                _bus.onClick(_item);
            }
        }

        @Override
        public void onRewarded() {
            if (isShowing()) {
                _bus.onRewarded(_item);
            }
        }

        @Override
        public void onDismissed() {
            if (isShowing()) {
                dismissShowing();
            }
        }
    }
}
