// Stands in for Google Play services (its internal ads messages), which can't be had here. The
// messages are plain Java objects; their bytes are the UTF-8 of their text form.
package com.google.android.gms.internal.ads;

import java.nio.charset.StandardCharsets;

/**
 * The base of the messages.
 */
public abstract class zzdrt {
    /**
     * The plain text form of the message, which toByteArray serializes.
     */
    @Override
    public abstract String toString();

    public final byte[] toByteArray() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The base of the message builders: zzbaf() builds the message.
     */
    public abstract static class zzb {
        public abstract zzdrt zzbaf();
    }
}
