/*
 * Builds the game's activity and asks LocalNotification for notification id 1 with a delay of 600.
 * It then plays Android's part by hand. The intent the plug-in passed to startService is taken
 * from Robolectric's record, and its IntentService runs it on the test thread through
 * handleIntent. The alarm that service set is printed as seconds from now and fired, and the
 * posted notification is looked up by the same id 1.
 */
package jp.co.obraria.barcodefootballer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Unity's part: the game's activity runs, the script schedules a notification, the alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();

		LocalNotification.sendNotification(1, "Barcode Footballer", "Your stamina is full", 600);
		// Android starts the service the plug-in asked for
		Robolectric.buildIntentService(NotificationAlarm.class, shadowOf(app).getNextStartedService()).handleIntent();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Integer division by 1000 truncates the remaining time to whole seconds.
		System.out.println("alarm set for " + (alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000 + " s from now");

		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}
}
