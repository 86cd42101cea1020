/*
 * Holds one outcome of an asynchronous step: nothing, a plain value, a future, a future marked for
 * tail recursion, or a failure. Each private tag enum exists only to give every constructor a
 * distinct signature, so the two constructors that take a Future pick their Type by tag. The
 * static factories are the only way to build one.
 */
package by.pellevan.med.async;

public class Result<E> {
    private enum Type {NoResult, Value, Future, TailRec, Failure}

    private enum FutureTag {Future}

    private enum ValueTag {Value}

    private enum TailRecTag {TailRec}

    private enum FailureTag {Failure}

    private enum NoResultTag {NoResult}

    private final E _result;
    private final Future<E> _futureResult;
    private final Exception _e;
    private final Type _type;

    private Result(Future<E> futureResult, TailRecTag ignored_unused) {
        _result = null;
        _futureResult = futureResult;
        _e = null;
        _type = Type.TailRec;
    }

    private Result(E result, ValueTag ignored_unused) {
        _result = result;
        _futureResult = null;
        _e = null;
        _type = Type.Value;
    }

    private Result(Exception e, FailureTag ignored_unused) {
        _result = null;
        _futureResult = null;
        _e = e;
        _type = Type.Failure;
    }

    private Result(NoResultTag ignored_unused) {
        _result = null;
        _futureResult = null;
        _e = null;
        _type = Type.NoResult;
    }

    private Result(Future<E> futureResult, FutureTag ignored_unused) {
        _result = null;
        _futureResult = futureResult;
        _e = null;
        _type = Type.Future;
    }

    static <E> Result<E> failure(Exception e) {
        return new Result<>(e, FailureTag.Failure);
    }

    static <E> Result<E> future(Future<E> futureResult) {
        return new Result<>(futureResult, FutureTag.Future);
    }

    /**
     * Counts as empty not only NoResult but also null, a Future type holding a null future, and a
     * Failure holding a null exception; for example failure(null) is empty, while value(null) is
     * not.
     */
    static boolean hasNoResult(Result<?> result) {
        return result == null ||
                result._type == Type.NoResult ||
                (result._type == Type.Future && result._futureResult == null) ||
                (result._type == Type.Failure && result._e == null);
    }

    static <Any> Result<Any> noResult() {
        return new Result<>(NoResultTag.NoResult);
    }

    static <E> Result<E> tailRec(Future<E> futureResult) {
        return new Result<>(futureResult, TailRecTag.TailRec);
    }

    static <E> Result<E> value(E result) {
        return new Result<>(result, ValueTag.Value);
    }

    Exception getException() {
        return _e;
    }

    Future<E> getFutureResult() {
        return _futureResult;
    }

    E getResult() {
        return _result;
    }

    /**
     * Decided by the stored exception, not the Type, so failure(null) is not a failure.
     */
    boolean isFailure() {
        return _e != null;
    }

    /**
     * True for both Future and TailRec results, since both store a future; isTailRec tells them
     * apart.
     */
    boolean isFuture() {
        return _futureResult != null;
    }

    boolean isTailRec() {
        return _futureResult != null && _type == Type.TailRec;
    }
}
