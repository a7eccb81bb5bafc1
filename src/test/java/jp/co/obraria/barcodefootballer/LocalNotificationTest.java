/*
 * Checks LocalNotification's static plug-in calls, each of which starts NotificationAlarm as a
 * service rather than acting directly. The test then runs that service by hand with the intent it
 * was started with and inspects the shadow AlarmManager and NotificationManager. setUp sets up a
 * UnityPlayerNativeActivity before any plug-in call.
 */
package jp.co.obraria.barcodefootballer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	/** Runs NotificationAlarm with the intent that the plug-in started it with. */
	private void runStartedService() {
		// getNextStartedService takes the intent off the list, so each plug-in call must be
		// followed by exactly one run; otherwise a later run would handle an earlier intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationAlarm.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's intent handling synchronously on the test thread.
		Robolectric.buildIntentService(NotificationAlarm.class, started).handleIntent();
	}

	@Test
	public void sentNotificationIsPostedWhenTheAlarmFires() {
		long before = System.currentTimeMillis();
		// The last argument is a delay in seconds: 90 gives a trigger between before + 90000 ms
		// and now + 90000 ms.
		LocalNotification.sendNotification(5, "Match day", "Your team plays now", 90);
		runStartedService();

		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.triggerAtTime >= before + 90000L && alarm.triggerAtTime <= System.currentTimeMillis() + 90000L);
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();

		// The notification is posted under the id passed as the first argument, 5.
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		assertEquals("Match day", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your team plays now", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getResources().getIdentifier("ic_stat_notify", "drawable", app.getPackageName()), shown.getSmallIcon().getResId());
		assertNotNull("no large icon", shown.getLargeIcon());
		assertEquals(UnityPlayerNativeActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void cancelledNotificationLeavesNoAlarm() {
		LocalNotification.sendNotification(5, "Match day", "Your team plays now", 90);
		runStartedService();
		LocalNotification.sendNotification(6, "Training", "Train your team", 60);
		runStartedService();

		// Only the id matters for a cancel; the empty texts and zero delay are ignored. This
		// leaves the id 6 alarm, about 60000 ms ahead within a 1000 ms tolerance.
		LocalNotification.cancelNotification(5, "", "", 0);
		runStartedService();

		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(60000L, alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000L);

		// an intent without the "cancel" extra cancels too
		Robolectric.buildIntentService(NotificationAlarm.class, new Intent(app, NotificationAlarm.class).putExtra("id", 6)).handleIntent();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
