package by.pellevan.med.async;

/**
 * A step of a chain built with Future.recover: values pass through, failures of the given class
 * go to recover, and failures of another class pass on untouched.
 */
public abstract class Recovering<Ex extends Exception, E> {
    private final Class<Ex> _exceptionClass;

    public Recovering(Class<Ex> exceptionClass) {
        _exceptionClass = exceptionClass;
    }

    public abstract Result<E> recover(Ex e) throws Exception;

    Result<E> recoverAny(Exception e) throws Exception {
        if (_exceptionClass.isInstance(e)) {
            return recover(_exceptionClass.cast(e));
        }
        return Result.failure(e);
    }

    protected final Result<E> result(E value) {
        return Result.value(value);
    }

    protected final Result<E> reject(Exception e) {
        return Result.failure(e);
    }

    protected final Result<E> tailRec(Future<E> future) {
        return Result.tailRec(future);
    }
}
