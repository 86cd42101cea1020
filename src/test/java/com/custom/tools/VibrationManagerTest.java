/*
 * Runs VibrationManager.playVibration under Robolectric with a set-up activity as
 * UnityPlayer.currentActivity. It then checks the shadow vibrator's state and duration, and reads
 * the recorded effect's single step through a private static field of ShadowVibrator to check its
 * amplitude.
 */
package com.custom.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VibrationManagerTest {
    @Test
    public void playVibrationVibratesForTheDurationAtTheAmplitude() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        VibrationManager.playVibration(300, 128, false);

        ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        // The shadow keeps the effect's steps but has no getter for them; a one-shot is one step,
        // its amplitude scaled from 0..255 to 0..1.
        List<Object> steps = ReflectionHelpers.getStaticField(ShadowVibrator.class, "vibrationEffectSegments");
        assertEquals(1, steps.size());
        // 128 of 255 scales to about 0.502, and the 0.001 tolerance absorbs float rounding.
        assertEquals(128 / 255f, ((StepSegment) steps.get(0)).getAmplitude(), 0.001f);
    }
}
