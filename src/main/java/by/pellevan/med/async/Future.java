/*
 * Chains asynchronous steps: each then or recover makes a new HandlerPromise on the same handler,
 * subscribes to this one, and settles the new one with what the step returned. A failure therefore
 * flows down the chain until a step handles it. Subscribing also marks the source promise handled,
 * which suppresses its unhandled-failure warning.
 */
package by.pellevan.med.async;

/**
 * The reading side of a HandlerPromise. Steps attached with then or recover always run posted to
 * the promise's handler, also when the promise is already settled.
 */
public final class Future<E> {
    final HandlerPromise<E> _promise;

    Future(HandlerPromise<E> promise) {
        _promise = promise;
    }

    public <R> Future<R> then(final Mapping<? super E, R> mapping) {
        final HandlerPromise<R> next = new HandlerPromise<>(_promise.getHandler());
        _promise.subscribe(new HandlerPromise.Callback<E>() {
            @Override
            public void onSettled(E value, Exception failure) {
                Result<R> result;
                try {
                    // A thrown exception rejects the next future instead of escaping onto the
                    // handler's thread.
                    result = failure == null ? mapping.map(value) : mapping.recover(failure);
                } catch (Exception e) {
                    result = Result.failure(e);
                }
                next.settle(result);
            }
        });
        return next.getFuture();
    }

    public Future<E> recover(final Recovering<?, E> recovering) {
        final HandlerPromise<E> next = new HandlerPromise<>(_promise.getHandler());
        _promise.subscribe(new HandlerPromise.Callback<E>() {
            @Override
            public void onSettled(E value, Exception failure) {
                Result<E> result;
                try {
                    // Values bypass the Recovering entirely; recoverAny decides by exception class
                    // whether recover runs.
                    result = failure == null ? Result.value(value) : recovering.recoverAny(failure);
                } catch (Exception e) {
                    result = Result.failure(e);
                }
                next.settle(result);
            }
        });
        return next.getFuture();
    }
}
