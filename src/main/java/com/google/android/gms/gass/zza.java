/*
 * A task continuation that returns true after handling a successful task's result, using the
 * stored builder and index, and returns false otherwise.
 */
package com.google.android.gms.gass;

import com.google.android.gms.internal.ads.zzbm;
import com.google.android.gms.internal.ads.zzsr;
import com.google.android.gms.internal.ads.zzsv;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

final class zza implements Continuation {
    private final zzbm.zza.zza builder;
    private final int index;

    zza(zzbm.zza.zza builder, int index) {
        this.builder = builder;
        this.index = index;
    }

    // Serializes the built message and hands it to the task's result, tagged with the index.
    @Override
    public final Object then(Task task) {
        boolean logged = false;
        // A failed task skips every call, so the caller sees false.
        if (task.isSuccessful()) {
            zzsv logEvent = ((zzsr) task.getResult()).zzf(this.builder.zzbaf().toByteArray());
            logEvent.zzbr(this.index);
            logEvent.zzdn();
            logged = true;
        }
        return logged;
    }
}
