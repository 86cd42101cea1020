// Stands in for the Unity game engine's player, which can't be had here: the engine keeps the
// activity the game runs in, and the game's Java code reads it from here.
package com.unity3d.player;

import android.app.Activity;

public final class UnityPlayer {
    /**
     * Set by the host (the engine, or a test playing its part) before any Java code reads it.
     */
    public static Activity currentActivity;
}
