// Stand-in for the Unity engine's activity, not rebuilt here: a plain Activity.
package com.unity3d.player;

/**
 * Empty: unlike Unity's activity, it starts no player.
 */
public class UnityPlayerNativeActivity extends android.app.Activity {
}
