/*
 * Plays a one-shot vibration from a static entry point. It uses the vibrator service of the
 * current Unity activity, held in a lazily created single instance. Below Android O it calls the
 * duration-only vibrate; on O and above it builds a VibrationEffect with the given amplitude.
 */
package com.custom.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.unity3d.player.UnityPlayer;

public class VibrationManager {
    private static final String TAG = "VibrationManager";

    private Vibrator _vibrator;
    private static VibrationManager _instance;

    @SuppressLint("ServiceCast")
    private VibrationManager() {
        // The service is taken from whichever activity is current on first use and kept for later
        // calls.
        _vibrator = (Vibrator) getCurrentActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    private static VibrationManager getInstance() {
        if (_instance == null) {
            _instance = new VibrationManager();
        }
        return _instance;
    }

    //region External Call Methods

    public static void playVibration(long durationMs, int amplitude, boolean lengthIsMilliSeconds) {
        // The third flag is passed straight through and read by vibrate as its SDK flag.
        getInstance().vibrate(durationMs, amplitude, lengthIsMilliSeconds);
    }

    //endregion

    //region Private Methods

    private void vibrate(long duration, int amplitude, boolean sdkLessThan26) {
        // Below SDK 26 the device vibrates only when the flag is false, and the amplitude is
        // ignored. From 26 on, the flag has no effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (!sdkLessThan26) _vibrator.vibrate(duration);
        }
        else {
            VibrationEffect effect = getVibrationEffect(duration, amplitude);
            _vibrator.vibrate(effect);
        }
    }

    VibrationEffect getVibrationEffect(long duration, int amplitude) {
        return VibrationEffect.createOneShot(duration, amplitude);
    }

    //endregion
}
