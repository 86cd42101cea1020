// Stands in for Google Play services (its internal ads messages), which can't be had here.
package com.google.android.gms.internal.ads;

public final class zzbm {
    /**
     * Holds the builder of zzbm.zza. Java lets no class be named like a class around it, so
     * zzbm.zza can't declare its builder zza itself; it inherits it from here instead.
     */
    abstract static class zzb extends zzdrt {
        public static final class zza extends zzdrt.zzb {
            @Override
            public zzdrt zzbaf() {
                return new zzbm.zza();
            }
        }
    }

    /**
     * A message whose fields nobody here sets, so its text form is empty.
     */
    public static final class zza extends zzb {
        @Override
        public String toString() {
            return "";
        }
    }
}
