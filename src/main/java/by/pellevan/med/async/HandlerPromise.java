package by.pellevan.med.async;

import by.pellevan.med.LogLevel;
import by.pellevan.med.log.ConsoleLog;

import java.util.ArrayList;

/**
 * The writing side of a Future, bound to a handler. It may be settled from any thread (OkHttp
 * settles from its own); the steps attached to its future run on the handler. A rejection that
 * no step handles within Futures.UNHANDLED_FAILURE_DELAY is written to the console.
 */
public final class HandlerPromise<E> {
    interface Callback<E> {
        void onSettled(E value, Exception failure);
    }

    private final MedHandler _handler;
    private final Future<E> _future = new Future<>(this);
    private final ArrayList<Runnable> _subscribers = new ArrayList<>();
    private boolean _isFinished = false;
    private boolean _isHandled = false;
    private E _value;
    private Exception _failure;

    private final Runnable _unhandledCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (HandlerPromise.this) {
                if (_isHandled) {
                    return;
                }
            }
            ConsoleLog.log(LogLevel.Warning, "Unhandled failure", _failure);
        }
    };

    public HandlerPromise(MedHandler handler) {
        _handler = handler;
    }

    MedHandler getHandler() {
        return _handler;
    }

    public Future<E> getFuture() {
        return _future;
    }

    public void resolve(E value) throws AlreadyFinishedException {
        finish(value, null);
    }

    public void reject(Exception e) throws AlreadyFinishedException {
        finish(null, e);
        _handler.postDelayed(_unhandledCheck, Futures.UNHANDLED_FAILURE_DELAY);
    }

    private void finish(E value, Exception failure) throws AlreadyFinishedException {
        final ArrayList<Runnable> subscribers;
        synchronized (this) {
            if (_isFinished) {
                throw new AlreadyFinishedException();
            }
            _isFinished = true;
            _value = value;
            _failure = failure;
            subscribers = new ArrayList<>(_subscribers);
            _subscribers.clear();
        }
        for (Runnable subscriber : subscribers) {
            _handler.post(subscriber);
        }
    }

    /**
     * Calls back on the handler once this promise is settled; it counts as handled from now on.
     */
    void subscribe(final Callback<E> callback) {
        final Runnable step = new Runnable() {
            @Override
            public void run() {
                callback.onSettled(_value, _failure);
            }
        };
        synchronized (this) {
            _isHandled = true;
            if (!_isFinished) {
                _subscribers.add(step);
                return;
            }
        }
        _handler.post(step);
    }

    /**
     * Settles this promise with what a step returned: a (tailRec) future passes its outcome on,
     * no result resolves null.
     */
    void settle(Result<E> result) {
        if (Result.hasNoResult(result)) {
            settleOnce(null, null);
        } else if (result.isFuture()) {
            result.getFutureResult()._promise.subscribe(new Callback<E>() {
                @Override
                public void onSettled(E value, Exception failure) {
                    settleOnce(value, failure);
                }
            });
        } else if (result.isFailure()) {
            settleOnce(null, result.getException());
        } else {
            settleOnce(result.getResult(), null);
        }
    }

    private void settleOnce(E value, Exception failure) {
        try {
            if (failure == null) {
                resolve(value);
            } else {
                reject(failure);
            }
        } catch (AlreadyFinishedException e) {
            // Only a step settles this promise, and it runs once
        }
    }
}
