/*
 * Holds a context and looper. zzgq builds a zzddn carrying this app's package name and a nested
 * zzddh with the given content, then passes it to a new zzh and calls zzaqm on it.
 */
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.ads.zzddh;
import com.google.android.gms.internal.ads.zzddn;

public final class zzf {
    private final Context context;
    private final Looper looper;

    public zzf(Context context, Looper looper) {
        this.context = context;
        this.looper = looper;
    }

    public final void zzgq(String content) {
        // Each call creates its own zzh; none is kept in a field.
        new zzh(this.context, this.looper, (zzddn) zzddn.zzaqn().zzgt(this.context.getPackageName()).zzb(zzddn.zza.zzgsy).zza(zzddh.zzaqk().zzgs(content).zzb(zzddh.zza.zzgsr)).zzbaf()).zzaqm();
    }
}
