// Stands in for Google Play services (its internal ads messages), which can't be had here.
package com.google.android.gms.internal.ads;

/**
 * An event: its content and its kind.
 */
public final class zzddh extends zzdrt {
    public enum zza {
        zzgsr
    }

    private final String _content;
    private final zza _kind;

    private zzddh(String content, zza kind) {
        _content = content;
        _kind = kind;
    }

    public static Builder zzaqk() {
        return new Builder();
    }

    @Override
    public String toString() {
        return _kind + " " + _content;
    }

    public static final class Builder extends zzdrt.zzb {
        private String _content;
        private zza _kind;

        public Builder zzgs(String content) {
            _content = content;
            return this;
        }

        public Builder zzb(zza kind) {
            _kind = kind;
            return this;
        }

        @Override
        public zzdrt zzbaf() {
            return new zzddh(_content, _kind);
        }
    }
}
