/*
 * Builds futures bound to a MedHandler that are either already resolved or resolve after a delay.
 */
package by.pellevan.med.async;

public class Futures {
    static final long UNHANDLED_FAILURE_DELAY = 5000;

    public static Future<Void> delay(long millis, MedHandler handler) {
        // Zero or negative delays skip the handler post and return an already resolved future.
        if (millis <= 0) {
            return result(null, handler);
        } else {
            final HandlerPromise<Void> promise = new HandlerPromise<>(handler);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // AlreadyFinishedException is swallowed here and in result, so resolving a
                    // promise that is already finished does not throw out of the callback.
                    try {
                        promise.resolve(null);
                    } catch (AlreadyFinishedException e) {
                        // Do nothing
                    }
                }
            }, millis);
            return promise.getFuture();
        }
    }

    public static <R> Future<R> result(R result, MedHandler handler) {
        final HandlerPromise<R> promise = new HandlerPromise<>(handler);
        try {
            promise.resolve(result);
        } catch (AlreadyFinishedException e) {
            // Do nothing
        }
        return promise.getFuture();
    }
}
