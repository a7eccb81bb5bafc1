/*
 * Schedules two alarms through the AlarmStore singleton: a one-time alarm one minute ahead (60000
 * ms) and a daily one at 9:00. It prints what the store holds, then checks Robolectric's
 * ShadowAlarmManager for what was registered. The earliest alarm is fired and the main looper
 * idled, so its receiver runs, and the notifications it posted are read back from the
 * NotificationManager shadow.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** An app scheduling its notifications, and the first one firing. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationExample {
	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmStore store = AlarmStore.getInstance(app);
		store.createOneTimeAlarm("Event reminder", "The event starts in one hour", System.currentTimeMillis() + 60000L);
		store.createEverydayAlarm("Daily bonus", "Your daily bonus is ready", 9, 0);
		for (Alarm a : store.getAlarms()) {
			System.out.println("stored: " + a);
		}

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		System.out.println("registered with AlarmManager: " + alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Without idling, the broadcast from the fired alarm stays queued and no notification is
		// posted yet.
		ShadowLooper.idleMainLooper();
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}
}
