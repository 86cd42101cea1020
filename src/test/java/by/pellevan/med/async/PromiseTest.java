/*
 * Tests the futures of the async package. HandlerPromise settles once and runs its steps on its
 * handler's looper, while then and recover chain values, failures and further futures. outcome
 * adds a final step that stores a value or failure and then idles the main looper, so each check
 * reads what a chain settled with after pending work ran. map and onIo wrap lambdas as Mapping and
 * Recovering, and rejected builds a future that has already failed.
 */
package by.pellevan.med.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    /**
     * Every promise and future here posts to the main looper, which the tests drive with idle().
     */
    private final MedHandler _handler = new MedHandler(Looper.getMainLooper());
    private final IOException _io = new IOException();

    private static <A, B> Mapping<A, B> map(Function<A, Result<B>> f) {
        return new Mapping<A, B>() {
            @Override public Result<B> map(A a) { return f.apply(a); }
        };
    }

    private static <E> Recovering<IOException, E> onIo(Function<IOException, Result<E>> f) {
        // The class given to the constructor selects which failures this step recovers; others
        // pass on, as the tests below show.
        return new Recovering<IOException, E>(IOException.class) {
            @Override public Result<E> recover(IOException e) { return f.apply(e); }
        };
    }

    private HandlerPromise<Integer> promise() {
        return new HandlerPromise<>(_handler);
    }

    private Future<Integer> rejected(Exception e) throws Exception {
        final HandlerPromise<Integer> promise = promise();
        promise.reject(e);
        return promise.getFuture();
    }

    /**
     * What the future settled with once the looper ran: its value, its failure, or "pending".
     */
    private static Object outcome(Future<?> future) {
        // A one-element array lets the anonymous class write the result; it stays "pending" if the
        // future has not settled when idle returns.
        final Object[] out = {"pending"};
        future.then(new Mapping<Object, Void>() {
            @Override public Result<Void> map(Object value) { out[0] = value; return result(); }
            // Overriding recover lets a failure become the outcome itself, as the exception
            // instance.
            @Override public Result<Void> recover(Exception e) { out[0] = e; return result(); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @Test
    public void stepsChainValuesFailuresAndFutures() throws Exception {
        final Future<Integer> one = Futures.result(1, _handler);
        // 1 + 2 = 3.
        assertEquals(3, outcome(one.then(map(a -> Result.value(a + 2)))));
        // noResult settles the next future with null.
        assertNull(outcome(one.then(map(a -> Result.noResult()))));
        final IllegalStateException thrown = new IllegalStateException();
        // A step that throws fails its future with that same exception.
        assertSame(thrown, outcome(one.then(map(a -> { throw thrown; }))));

        // A failure passes a mapping by to the recover of its class; another class passes on.
        assertEquals(7, outcome(rejected(_io).then(map(a -> Result.value(0))).recover(onIo(e -> Result.value(7)))));
        // IllegalStateException is no IOException, so onIo is passed by and the same failure comes
        // out.
        assertSame(thrown, outcome(rejected(thrown).recover(onIo(e -> Result.value(7)))));
        // A future holding a value passes recover by and keeps its 1.
        assertEquals(1, outcome(one.recover(onIo(e -> Result.value(7)))));

        // tailRec: the outcome of the given future, also when it settles later, becomes the next one's.
        assertEquals(5, outcome(rejected(_io).recover(onIo(e -> Result.tailRec(Futures.result(5, _handler))))));
        // The inner chain maps its null to a failure with _io, and tailRec makes the outer future
        // fail with that same exception.
        assertSame(_io, outcome(one.then(map(a -> Result.tailRec(Futures.<Integer>result(null, _handler)
                .then(map(b -> Result.failure(_io))))))));
        final HandlerPromise<Integer> later = promise();
        final Future<Integer> chained = one.then(map(a -> Result.tailRec(later.getFuture())));
        // chained follows later, which has not settled yet.
        assertEquals("pending", outcome(chained));
        later.resolve(4);
        // Once later is resolved and the looper runs, chained settles with the same 4.
        assertEquals(4, outcome(chained));
    }

    @Test
    public void aPromiseSettlesOnceAndRunsStepsOnItsHandler() throws Exception {
        final HandlerPromise<Integer> promise = promise();
        final Thread[] ranOn = new Thread[1];
        // Attached before the promise settles.
        final Future<Integer> step = promise.getFuture().then(map(a -> {
            ranOn[0] = Thread.currentThread();
            return Result.value(a);
        }));
        final Thread other = new Thread(() -> {
            try {
                // Resolved from another thread; the step must still run on the handler's thread.
                promise.resolve(1);
            } catch (AlreadyFinishedException e) {
                throw new AssertionError(e);
            }
        });
        other.start();
        other.join();
        // Resolving only posted the step; it has not run until the looper does.
        assertNull(ranOn[0]);
        assertEquals(1, outcome(step));
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);

        // After settling, both resolve and reject throw and the stored 1 stays.
        assertThrows(AlreadyFinishedException.class, () -> promise.resolve(2));
        assertThrows(AlreadyFinishedException.class, () -> promise.reject(_io));
        assertEquals(1, outcome(promise.getFuture()));
    }
}
