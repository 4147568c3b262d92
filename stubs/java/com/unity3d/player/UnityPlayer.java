/*
 * Stand-in for the Unity engine's UnityPlayer, the host program that loads this SDK and can't be
 * had here. Only the field the SDK reads: the game's current activity, set by the host (or a
 * test).
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
