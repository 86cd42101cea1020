// Stands in for Google Play services (a log event of its event logger), which can't be had here:
// the event goes to the device log instead of to the service.
package com.google.android.gms.internal.ads;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public final class zzsv {
    private static final String TAG = "Gass";

    private final byte[] _event;
    private int _index;

    zzsv(byte[] event) {
        _event = event;
    }

    public void zzbr(int index) {
        _index = index;
    }

    public void zzdn() {
        Log.i(TAG, "event " + _index + ": " + new String(_event, StandardCharsets.UTF_8));
    }
}
