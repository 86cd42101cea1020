package by.pellevan.med.async;

/**
 * One step of a chain built with Future.then. map gets the value, recover the failure; both
 * run on the promise's handler. What they return settles the next future: a value resolves it,
 * no result resolves it with null, a (tailRec) future passes its own outcome on, and a failure or
 * a thrown exception rejects it.
 */
public abstract class Mapping<A, B> {
    public abstract Result<B> map(A a) throws Exception;

    /**
     * By default the failure passes this step by, to the next recover.
     */
    public Result<B> recover(Exception e) {
        return reject(e);
    }

    protected final Result<B> result() {
        return Result.noResult();
    }

    protected final Result<B> result(B value) {
        return Result.value(value);
    }

    protected final Result<B> reject(Exception e) {
        return Result.failure(e);
    }

    protected final Result<B> tailRec(Future<B> future) {
        return Result.tailRec(future);
    }
}
