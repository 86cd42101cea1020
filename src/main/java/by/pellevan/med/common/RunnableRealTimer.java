package by.pellevan.med.common;

import java.util.ArrayList;

public final class RunnableRealTimer extends AbstractRealTimer<Runnable> {
    public RunnableRealTimer(Registry reg, long delay, Runnable callback) {
        super(reg, delay, callback);
    }

    /**
     * Runs a copy, so a callback may add or remove callbacks.
     */
    @Override
    protected void invokeActions() {
        for (Runnable callback : new ArrayList<Runnable>(_callbacks)) {
            callback.run();
        }
    }
}
