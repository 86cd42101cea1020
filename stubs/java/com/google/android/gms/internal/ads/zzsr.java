// Stands in for Google Play services (its event logger), which can't be had here.
package com.google.android.gms.internal.ads;

/**
 * The event logger: wraps a serialized event into a log event.
 */
public final class zzsr {
    public zzsv zzf(byte[] event) {
        return new zzsv(event);
    }
}
