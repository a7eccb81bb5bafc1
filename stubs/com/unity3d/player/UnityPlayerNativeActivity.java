/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayerNativeActivity (the engine isn't rebuilt
 * here): a plain activity that, as Unity's does, becomes UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
