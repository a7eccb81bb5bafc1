/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer (the engine isn't rebuilt here): holds the
 * current activity and keeps, in order, each message the plug-ins send to Unity.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message sent to Unity: { game object, method, text }. */
	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String text) {
		messages.add(new String[] {gameObject, method, text});
		System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + text + ")");
	}
}
