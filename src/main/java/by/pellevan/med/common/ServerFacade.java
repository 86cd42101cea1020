/*
 * Sits between the SDK and a MasterServer created by init, which must run before any request.
 * Config (hello) and waterfall fetches resolve to a FetchResult that tells whether the applied
 * data came from the server or from what ConfigManager had kept. Server answers are applied and
 * persisted; kept ones are only applied. In a retry loop, whenConnected gates each try and recover
 * schedules a delayed retry through tailRec, so a failed try never rejects the loop's future.
 * Reports and RTB notices are passed straight to the server.
 */
package by.pellevan.med.common;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.CustomReport;
import by.pellevan.med.log.LineItemReport;
import by.pellevan.med.network.HelloResponse;
import by.pellevan.med.network.HelloResponseParser;
import by.pellevan.med.network.MasterServer;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.network.ServerInterface;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.network.WaterfallResponseParser;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The SDK's side of the ad server: fetches configs and waterfalls, applies and keeps them, and
 * passes the other commands on. Requests that must get through are retried, waiting longer each
 * time, and only while connected.
 */
public final class ServerFacade {
    /**
     * Cache means the kept copy was applied or a failed request left the data as it was; Server
     * means a fresh answer was applied and persisted.
     */
    public enum FetchResult {Cache, Server}

    /**
     * Bounds in milliseconds, 2000 and 60000, handed to each new ExpInterval for a retry loop.
     */
    private static final long MIN_RETRY_INTERVAL_MS = 2 * 1000;
    private static final long MAX_RETRY_INTERVAL_MS = 60 * 1000;

    private final Registry _registry;
    private final RequestDataSource _clientData;
    /**
     * Null until init; every request method dereferences it.
     */
    private ServerInterface _server;

    /**
     * A request, made anew for each try.
     */
    private interface Request<E> {
        Future<E> send();
    }

    ServerFacade(Registry registry, RequestDataSource clientData) {
        _registry = registry;
        _clientData = clientData;
    }

    public void init() {
        _server = new MasterServer(_clientData, _registry.serverLog, _registry);
    }

    private Future<Void> whenConnected() {
        final HandlerPromise<Void> promise = new HandlerPromise<>(_registry.handler);
        // The promise is only ever resolved, never rejected, so no try is sent before connectivity
        // runs this callback.
        _registry.connectivity.runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    // A second run of the callback finds the promise settled; the resulting
                    // exception is swallowed.
                    promise.resolve(null);
                } catch (AlreadyFinishedException e) {
                    // Do nothing
                }
            }
        });
        return promise.getFuture();
    }

    /**
     * Sends once connected; a failure is tried again after the interval, which grows each time.
     */
    private <E> Future<E> retried(final Request<E> request, final ExpInterval interval) {
        return whenConnected()
                .then(new Mapping<Void, E>() {
                    @Override
                    public Result<E> map(Void ignored) {
                        // tailRec makes this step follow the request's own outcome, so a failed
                        // request rejects and reaches the recover below.
                        return tailRec(request.send());
                    }
                })
                .recover(new Recovering<Exception, E>(Exception.class) {
                    @Override
                    public Result<E> recover(Exception e) {
                        // The delay is read before advance, so each wait uses the interval as it
                        // stood at that failure. One ExpInterval is shared by every try of this
                        // loop.
                        final long delay = interval.getInterval();
                        interval.advance();
                        return tailRec(Futures.delay(delay, _registry.handler).then(new Mapping<Void, E>() {
                            @Override
                            public Result<E> map(Void ignored) {
                                // Recursing builds a fresh chain that again waits for connectivity
                                // before sending; the outer future follows it through the nested
                                // tailRec.
                                return tailRec(retried(request, interval));
                            }
                        }));
                    }
                });
    }

    /**
     * Shared by both hello paths. InitManager is told last, after config and privacy already hold
     * the new hello.
     */
    private void applyHello(HelloResponse hello) {
        _registry.config.setHello(hello);
        _registry.privacy.onPlayerResponse(hello.getPlayerResponse());
        _registry.initManager.onConfigUpdated();
    }

    /**
     * Unlike the kept-hello path, a server hello is also persisted, so a later start can apply it
     * without waiting for the server.
     */
    private final Mapping<HelloResponse, FetchResult> _applyServerHello = new Mapping<HelloResponse, FetchResult>() {
        @Override
        public Result<FetchResult> map(HelloResponse hello) {
            applyHello(hello);
            _registry.config.persistHello(hello);
            return result(FetchResult.Server);
        }
    };

    /**
     * A failed request leaves what is applied as it is; MasterServer has reported the failure.
     */
    private final Recovering<Exception, FetchResult> _keepCached = new Recovering<Exception, FetchResult>(Exception.class) {
        // Turns any failure, including one thrown while applying, into Cache, so the chain does
        // not end in a rejection.
        @Override
        public Result<FetchResult> recover(Exception e) {
            return result(FetchResult.Cache);
        }
    };

    /**
     * The kept hello, when there is one, is applied at once; else the hello is sent until the
     * server answers.
     */
    public Future<FetchResult> fetchInitialConfigs() {
        // A kept hello gives Cache with no request sent; fetching a fresh one is left to a caller
        // of fetchServerConfigs.
        final JsonObject cachedHello = _registry.config.loadHello();
        if (cachedHello == null) {
            // With nothing kept, this future settles only after a hello has succeeded and been
            // applied.
            return retried(new Request<HelloResponse>() {
                @Override
                public Future<HelloResponse> send() {
                    return _server.hello();
                }
            }, new ExpInterval(MIN_RETRY_INTERVAL_MS, MAX_RETRY_INTERVAL_MS)).then(_applyServerHello);
        }
        // The kept JSON goes through the same parser as a server answer; a parse failure rejects
        // this future, since no recover follows here.
        return Futures.result(cachedHello, _registry.handler)
                .then(new HelloResponseParser(_registry.serverLog))
                .then(new Mapping<HelloResponse, FetchResult>() {
                    @Override
                    public Result<FetchResult> map(HelloResponse hello) {
                        applyHello(hello);
                        return result(FetchResult.Cache);
                    }
                });
    }

    /**
     * One hello: the configs already applied stay when it fails.
     */
    public Future<FetchResult> fetchServerConfigs() {
        // Sent once: neither retried nor gated on connectivity.
        return _server.hello().then(_applyServerHello).recover(_keepCached);
    }

    /**
     * Applies a server's batch reply: the waterfalls are kept, and their RTB auctions started.
     */
    private final Mapping<WaterfallResponse, FetchResult> _applyServerWaterfalls = new Mapping<WaterfallResponse, FetchResult>() {
        @Override
        public Result<FetchResult> map(WaterfallResponse response) {
            _registry.config.setWaterfalls(response);
            _registry.config.persistWaterfalls(response);
            // Only waterfalls the server paired with an auction id get an RTB auction registered,
            // keyed by the waterfall's id.
            for (WaterfallResponse.ParsedWaterfall parsed : response.getWaterfalls()) {
                if (parsed.getAuctionId() != null) {
                    _registry.rtbManager.getAuctions().add(parsed.getWaterfall().getId(), parsed.getAuctionId());
                }
            }
            return result(FetchResult.Server);
        }
    };

    /**
     * Asks for every waterfall of the config. While none is kept the request is retried; with
     * kept ones a failure falls back to them, whose auctions are over.
     */
    public Future<FetchResult> fetchWaterfalls(SayMedConfig sdkConfig) {
        // One initial request per waterfall id of the SDK config, all sent together in a single
        // call.
        final List<WaterfallRequest> requests = new ArrayList<>();
        for (String waterfallId : sdkConfig.getWaterfalls()) {
            requests.add(WaterfallRequest.initial(waterfallId));
        }
        final Request<WaterfallResponse> request = new Request<WaterfallResponse>() {
            @Override
            public Future<WaterfallResponse> send() {
                return _server.getWaterfalls(requests);
            }
        };
        // The kept waterfalls are loaded before sending, so this decides between a retry loop and
        // a single try with a fallback.
        final JsonObject cachedWaterfalls = _registry.config.loadWaterfalls(sdkConfig.getWaterfalls());
        if (cachedWaterfalls == null) {
            return retried(request, new ExpInterval(MIN_RETRY_INTERVAL_MS, MAX_RETRY_INTERVAL_MS)).then(_applyServerWaterfalls);
        }
        // With kept waterfalls the request is sent at once, without waiting for a connection, and
        // any failure falls back to them.
        return request.send().then(_applyServerWaterfalls).recover(new Recovering<Exception, FetchResult>(Exception.class) {
            @Override
            public Result<FetchResult> recover(Exception e) {
                return tailRec(Futures.result(cachedWaterfalls, _registry.handler)
                        .then(new WaterfallResponseParser(_registry.serverLog))
                        .then(new Mapping<WaterfallResponse, FetchResult>() {
                            @Override
                            public Result<FetchResult> map(WaterfallResponse response) {
                                // The fallback is only set: it is not persisted again and no
                                // auctions are added.
                                _registry.config.setWaterfalls(response);
                                return result(FetchResult.Cache);
                            }
                        }));
            }
        });
    }

    /**
     * Asks for one waterfall again; on failure the kept waterfall stays.
     */
    public void refreshWaterfall(WaterfallRequest request) {
        // Fire-and-forget: the returned future is dropped, and _keepCached stops a failure from
        // being logged as unhandled.
        _server.getWaterfalls(Collections.singletonList(request)).then(_applyServerWaterfalls).recover(_keepCached);
    }

    /**
     * This and the methods below forward to the server as they are, without the retry or
     * connectivity gating used above.
     */
    public Future<Boolean> changeGdprConsent(boolean isGranted) {
        return _server.changeGdprConsent(isGranted);
    }

    public Future<Boolean> helloRtb(JsonObject rtb) {
        return _server.helloRtb(rtb);
    }

    public void notifyRtbWinner(String auctionId, LineItem winner) {
        _server.notifyRtbWinner(auctionId, winner);
    }

    public void notifyRtbNoWinner(String auctionId) {
        _server.notifyRtbNoWinner(auctionId);
    }

    public void sendCustomReports(List<CustomReport> reports) {
        _server.sendCustomReports(reports);
    }

    public void sendLineitemReports(List<LineItemReport> reports) {
        _server.sendLineitemReports(reports);
    }
}
