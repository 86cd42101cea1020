package com.google.android.gms.gass;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.internal.ads.zzddh;
import com.google.android.gms.internal.ads.zzddn;

public final class zzf {
    private final Context zzup;
    private final Looper zzgse;

    public zzf(Context context, Looper looper) {
        this.zzup = context;
        this.zzgse = looper;
    }

    /**
     * Each call builds a new message from the package name and content, and hands it to a fresh
     * zzh. Nothing is kept between calls.
     */
    public final void zzgq(String content) {
        new zzh(this.zzup, this.zzgse, (zzddn) zzddn.zzaqn().zzgt(this.zzup.getPackageName()).zzb(zzddn.zza.zzgsy).zza(zzddh.zzaqk().zzgs(content).zzb(zzddh.zza.zzgsr)).zzbaf()).zzaqm();
    }
}
