package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer: the game engine is not part of this SDK. Only the
 * member the SDK reads is here; whoever plays Unity's part sets it to the game's activity.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
