/*
 * Gives Unity code two static entry points that pack a notification's id, title, message and delay
 * into an Intent and start NotificationAlarm from the current Unity activity; only the "cancel"
 * extra differs, and it decides whether the alarm is set or cancelled.
 */
package jp.co.obraria.barcodefootballer;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class LocalNotification {

	/**
	 * プッシュ通知をキャンセルする
	 */
	public static void cancelNotification(int id, String title, String message, long time) {
		
		Intent i = new Intent(UnityPlayer.currentActivity, NotificationAlarm.class);
		i.putExtra("id", id);
		i.putExtra("title", title);		
		i.putExtra("message", message);	
		i.putExtra("time", time);
		// The service treats 1 as cancel, and the id must match the one used when the alarm was
		// set, since the alarm is found by id.
		i.putExtra("cancel", 1);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.startService(i);		
	}	

	/**
	 * プッシュ通知をセットする
	 * 
	 * @param time 現在からの通知までの時間
	 * @param message
	 */
	public static void sendNotification(int id, String title, String message, long time) {
		
		Intent i = new Intent(UnityPlayer.currentActivity, NotificationAlarm.class);
		i.putExtra("id", id);
		i.putExtra("title", title);
		i.putExtra("message", message);	
		// time is a delay in seconds from now; NotificationAlarm multiplies it by 1000, so 30
		// fires about 30 seconds later.
		i.putExtra("time", time);
		i.putExtra("cancel", 0);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.startService(i);
	}
}
