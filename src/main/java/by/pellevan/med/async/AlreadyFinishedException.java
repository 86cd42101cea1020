package by.pellevan.med.async;

/**
 * Thrown when a promise that is already resolved or rejected is settled again.
 */
public class AlreadyFinishedException extends Exception {
    public AlreadyFinishedException() {
        super("Promise is already finished");
    }
}
