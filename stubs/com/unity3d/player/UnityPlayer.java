// Stand-in for the Unity engine's UnityPlayer: the engine's current activity, read by reflection.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;
}
