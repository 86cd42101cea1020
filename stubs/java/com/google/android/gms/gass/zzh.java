// Stands in for Google Play services (the sender of an app's events), which can't be had here:
// the event goes to the device log instead of to the service.
package com.google.android.gms.gass;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.internal.ads.zzddn;

final class zzh {
    private static final String TAG = "Gass";

    private final zzddn _event;

    // The context and looper would reach the service; with no service here only the event is kept.
    zzh(Context context, Looper looper, zzddn event) {
        _event = event;
    }

    void zzaqm() {
        Log.i(TAG, _event.toString());
    }
}
