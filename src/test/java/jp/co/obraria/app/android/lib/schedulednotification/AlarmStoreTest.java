/*
 * Checks AlarmStore under Robolectric: creating an alarm of each kind schedules it with the shadow
 * AlarmManager and writes it to alarms.json, and a store rebuilt from that file sees the same
 * alarms. Tests fire scheduled alarms to inspect the notification that gets posted, send an
 * outdated broadcast straight to AlarmReceiver, and drive the toggles in AlarmSettingActivity's
 * list and NotificationIntermediateActivity. Alarms are looked up by Utils.md5 of the name they
 * were created with. setUp clears the store singleton, so no test reuses another test's in-memory
 * store.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmStoreTest {
	/**
	 * One hour in milliseconds, keeping "future" and "past" times well away from the current time.
	 */
	private static final long HOUR = 3600000L;
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The shadow lists what is scheduled and can fire a scheduled alarm on demand.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		newStore();
	}

	/** Drops the process-wide store, as a new process would, so the next one loads alarms.json. */
	private AlarmStore newStore() throws Exception {
		// Reflection on the private static field; renaming that field breaks setUp and therefore
		// every test.
		Field f = AlarmStore.class.getDeclaredField("sAlarmStore");
		f.setAccessible(true);
		f.set(null, null);
		// With the field null, getInstance builds a new store, and the reload tests depend on that
		// new store reading alarms.json.
		return AlarmStore.getInstance(app);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private Notification fire(ScheduledAlarm scheduled) {
		alarms.fireAlarm(scheduled);
		// Idling the main looper lets the receiver run; fire returns the first shown notification,
		// or null when none was posted.
		ShadowLooper.idleMainLooper();
		List<Notification> shown = notifications().getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0);
	}

	@Test
	public void oneTimeAlarmIsRegisteredSavedAndLoadedAgain() throws Exception {
		long at = System.currentTimeMillis() + HOUR;
		AlarmStore.getInstance(app).createOneTimeAlarm("first", "first text", at);
		AlarmStore.getInstance(app).createOneTimeAlarm("second", "second text", at + HOUR);

		assertEquals(2, alarms.getScheduledAlarms().size());
		// peekNextScheduledAlarm gives the earliest alarm, so this is the first one at `at`, not
		// the second one at at + HOUR.
		assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
		// The file is a JSON array with one element per alarm.
		assertEquals(2, new JSONArray(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("alarms.json").toPath()))).length());

		Alarm before = AlarmStore.getInstance(app).getAlarm(Utils.md5("first"));
		Alarm loaded = newStore().getAlarm(Utils.md5("first"));
		assertNotNull(loaded);
		assertEquals("first text", loaded.getNotificationDescription());
		assertEquals(at, loaded.getTriggerAtiMillis());
		// The request code, which is also the notification id, must stay the same across a reload
		// and differ between alarms.
		assertEquals(before.getRequestCode(), loaded.getRequestCode());
		assertTrue(loaded.getRequestCode() != AlarmStore.getInstance(app).getAlarm(Utils.md5("second")).getRequestCode());
	}

	@Test
	public void pastOneTimeAlarmIsDroppedAndLeavesTheExistingOne() {
		long at = System.currentTimeMillis() + HOUR;
		AlarmStore store = AlarmStore.getInstance(app);
		store.createOneTimeAlarm("late", "text", at);
		// A same-name create with a past time is ignored and the pending one an hour ahead stays;
		// a new name with a past time is not stored at all, so one alarm remains.
		store.createOneTimeAlarm("late", "text", System.currentTimeMillis() - HOUR);
		store.createOneTimeAlarm("past", "text", System.currentTimeMillis() - HOUR);

		assertEquals(1, store.getAlarms().size());
		assertEquals(at, store.getAlarm(Utils.md5("late")).getTriggerAtiMillis());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void oneTimeAlarmPastItsTimeIsSetAgain() throws Exception {
		AlarmStore store = AlarmStore.getInstance(app);
		store.createOneTimeAlarm("raid", "text", System.currentTimeMillis() + 50);
		// The first alarm, 50 ms ahead, has passed after 100 ms, so the next same-name create
		// replaces it, unlike the still-pending case above, and the new time is saved.
		Thread.sleep(100);
		long at = System.currentTimeMillis() + HOUR;
		store.createOneTimeAlarm("raid", "new text", at);

		assertEquals(at, store.getAlarm(Utils.md5("raid")).getTriggerAtiMillis());
		assertEquals(at, newStore().getAlarm(Utils.md5("raid")).getTriggerAtiMillis());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void changeableAlarmMovesAndRepeatingAlarmStays() {
		long at = System.currentTimeMillis() + HOUR;
		AlarmStore store = AlarmStore.getInstance(app);
		store.createChangeableAlarm("changeable", "text", at);
		// A changeable alarm takes the new time but keeps its first description; a second
		// repeating create with the same name changes neither time nor interval.
		store.createChangeableAlarm("changeable", "other text", at + HOUR);
		store.createRepeatingAlarm("repeating", "text", at, 2 * HOUR);
		store.createRepeatingAlarm("repeating", "text", at + HOUR, 3 * HOUR);

		Alarm changeable = store.getAlarm(Utils.md5("changeable"));
		assertEquals(at + HOUR, changeable.getTriggerAtiMillis());
		assertEquals("text", changeable.getNotificationDescription());
		Alarm repeating = store.getAlarm(Utils.md5("repeating"));
		assertEquals(at, repeating.getTriggerAtiMillis());
		assertEquals(2 * HOUR, repeating.getIntervalMillis());

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// The repeating alarm at `at` comes before the changeable one at at + HOUR, so the next
		// alarm carries the 2-hour interval.
		assertEquals(2 * HOUR, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void everydayAlarmRepeatsDailyFromTheNextOccurrence() {
		AlarmStore.getInstance(app).createEverydayAlarm("daily", "text", 9, 30);

		Alarm daily = AlarmStore.getInstance(app).getAlarm(Utils.md5("daily"));
		assertEquals("repeating", daily.getType());
		assertEquals(AlarmManager.INTERVAL_DAY, daily.getIntervalMillis());
		long ahead = daily.getTriggerAtiMillis() - System.currentTimeMillis();
		// The next 9:30 is at most one day ahead; 3000 ms of slack covers time spent while the
		// test runs.
		assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY + 3000L);
		assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().interval);
	}

	@Test
	public void firedAlarmPostsItsNotification() {
		AlarmStore.getInstance(app).createOneTimeAlarm("sale", "The sale starts", System.currentTimeMillis() + HOUR);
		Alarm alarm = AlarmStore.getInstance(app).getAlarm(Utils.md5("sale"));

		Notification shown = fire(alarms.peekNextScheduledAlarm());

		assertNotNull(shown);
		assertEquals("The sale starts", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Obraria", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification is posted under the alarm's request code as its id.
		assertEquals(shown, notifications().getNotification(alarm.getRequestCode()));
		Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(NotificationIntermediateActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("The sale starts", opens.getStringExtra(NotificationIntermediateActivity.EXTRA_ALARM_DESC));
	}

	@Test
	public void broadcastOfAnOlderVersionCancelsInsteadOfNotifying() {
		AlarmStore.getInstance(app).createOneTimeAlarm("sale", "text", System.currentTimeMillis() + HOUR);
		Alarm alarm = AlarmStore.getInstance(app).getAlarm(Utils.md5("sale"));

		// appVerCode 0 makes the broadcast look older than the installed app, so the receiver
		// cancels the alarm: nothing is shown and nothing stays scheduled.
		Intent old = new Intent(app, AlarmReceiver.class).setAction("alarm_notification")
				.putExtra("key", alarm.getKey()).putExtra("appVerCode", 0).putExtra("requestCode", alarm.getRequestCode());
		app.sendBroadcast(old);
		ShadowLooper.idleMainLooper();

		assertTrue(notifications().getAllNotifications().isEmpty());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void dailyAlarmAlreadyShownIsSkipped() {
		AlarmStore.getInstance(app).createEverydayAlarm("daily", "text", 9, 30);

		assertNotNull(fire(alarms.peekNextScheduledAlarm()));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		assertNull(fire(alarms.peekNextScheduledAlarm()));
	}

	@Test
	public void settingListTogglesAlarmsAndSavesOnPause() throws Exception {
		AlarmStore.getInstance(app).createOneTimeAlarm("weekly quest", "text", System.currentTimeMillis() + HOUR);
		ActivityController<AlarmSettingActivity> controller = Robolectric.buildActivity(AlarmSettingActivity.class).setup();
		ListView list = controller.get().getListView();
		// Binds row 0 straight through the adapter with no view to reuse.
		View row = list.getAdapter().getView(0, null, list);
		// Ids are looked up by resource name at run time.
		int descId = app.getResources().getIdentifier("alarm_desc", "id", app.getPackageName());
		int toggleId = app.getResources().getIdentifier("toggle_alarm", "id", app.getPackageName());
		assertEquals("weekly quest", ((TextView) row.findViewById(descId)).getText().toString());
		ToggleButton toggle = (ToggleButton) row.findViewById(toggleId);
		assertTrue(toggle.isChecked());

		// The click disables the alarm in memory and cancels its schedule at once; the file
		// changes only when the activity pauses.
		toggle.performClick();
		assertFalse(AlarmStore.getInstance(app).getAlarm(Utils.md5("weekly quest")).isIsEnabled());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// the row shows the toggle's state again when it is bound once more
		View again = list.getAdapter().getView(0, null, list);
		assertFalse(((ToggleButton) again.findViewById(toggleId)).isChecked());

		controller.pause();
		// After pause, a store freshly loaded from disk sees the alarm disabled.
		assertFalse(newStore().getAlarm(Utils.md5("weekly quest")).isIsEnabled());

		// Clicking the same row view again re-enables the alarm and schedules it again.
		toggle.performClick();
		assertTrue(AlarmStore.getInstance(app).getAlarm(Utils.md5("weekly quest")).isIsEnabled());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void disabledAlarmStaysDisabledInTheNextProcess() throws Exception {
		AlarmStore.getInstance(app).createOneTimeAlarm("bonus", "text", System.currentTimeMillis() + HOUR);
		// updateAlarm both cancels the schedule and saves the disabled state without any activity
		// pause.
		AlarmStore.getInstance(app).updateAlarm(Utils.md5("bonus"), false);

		assertFalse(newStore().getAlarm(Utils.md5("bonus")).isIsEnabled());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void notificationOpensTheAppAndFinishes() {
		Intent tapped = new Intent(app, NotificationIntermediateActivity.class)
				.putExtra(NotificationIntermediateActivity.EXTRA_ALARM_DESC, "The sale starts");
		NotificationIntermediateActivity activity = Robolectric.buildActivity(NotificationIntermediateActivity.class, tapped).setup().get();

		// The intermediate activity forwards the description to OverrideUnityPlayerNativeActivity
		// and finishes itself.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(jp.co.obraria.permissioncheck.OverrideUnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("The sale starts", next.getStringExtra(NotificationIntermediateActivity.EXTRA_ALARM_DESC));
		assertTrue(activity.isFinishing());
	}
}
