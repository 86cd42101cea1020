package by.pellevan.med.async;

import android.os.Handler;
import android.os.Looper;

/**
 * The handler that promises and the SDK's timers run on.
 */
public final class MedHandler extends Handler {
    public MedHandler(Looper looper) {
        super(looper);
    }
}
