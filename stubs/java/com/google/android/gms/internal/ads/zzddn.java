// Stands in for Google Play services (its internal ads messages), which can't be had here.
package com.google.android.gms.internal.ads;

/**
 * An app's event: the app's package name, the kind of the message, and the event.
 */
public final class zzddn extends zzdrt {
    public enum zza {
        zzgsy
    }

    private final String _packageName;
    private final zza _kind;
    private final zzddh _event;

    private zzddn(String packageName, zza kind, zzddh event) {
        _packageName = packageName;
        _kind = kind;
        _event = event;
    }

    public static Builder zzaqn() {
        return new Builder();
    }

    @Override
    public String toString() {
        return _packageName + " " + _kind + " " + _event;
    }

    public static final class Builder extends zzdrt.zzb {
        private String _packageName;
        private zza _kind;
        private zzddh _event;

        public Builder zzgt(String packageName) {
            _packageName = packageName;
            return this;
        }

        public Builder zzb(zza kind) {
            _kind = kind;
            return this;
        }

        // Takes the event's builder, as the callers hand it, and keeps the event it builds.
        public Builder zza(zzddh.Builder event) {
            _event = (zzddh) event.zzbaf();
            return this;
        }

        @Override
        public zzdrt zzbaf() {
            return new zzddn(_packageName, _kind, _event);
        }
    }
}
