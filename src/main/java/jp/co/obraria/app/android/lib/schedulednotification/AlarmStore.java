/*
 * Process-wide registry of alarms. getInstance builds one instance on the application context; it
 * loads the saved list through AlarmJSONSerializer, drops expired one-time alarms and registers
 * each enabled alarm with AlarmManager. Every create method goes through addAlarm, which finds or
 * adds the alarm, schedules it and saves the file. updateAlarm toggles one alarm, and
 * removeExpiredOnTimeAlarms prunes past one-time alarms. Each PendingIntent targets AlarmReceiver
 * and carries the alarm key, current version code and request code as extras; the request code
 * keeps the alarms apart in AlarmManager.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class AlarmStore {
	private static AlarmStore sAlarmStore;
	private Context mAppContext;
	private ArrayList<Alarm> mAlarms;
	private AlarmJSONSerializer mAlarmJSONSerializer;
	private final String TAG = "AlarmStore";
	private final String FILE_NAME = "alarms.json";
	/**
	 * An interval of 0 marks an alarm that fires once. enableAlarm uses set for it and
	 * setRepeating for any other interval.
	 */
	private final int NO_INTERVAL = 0;

	private AlarmStore(Context appContext) {
		mAppContext = appContext;
		mAlarmJSONSerializer = new AlarmJSONSerializer(mAppContext, FILE_NAME);

		Utils.setContext(mAppContext);
		Utils.d("AlarmStore iniiation, appContext = " + appContext);
		// The result is only logged here, but the call also stores the current version code for
		// later checks.
		if (Utils.isAppUpgraded(appContext)) {
			Utils.d("application version upgraded.");
		}

		try {
			mAlarms = mAlarmJSONSerializer.loadAlarmsFromFile();
			Utils.d(TAG, "load alarms from file");
		} catch (Exception e) {
			mAlarms = new ArrayList<Alarm>();
			Utils.e(TAG, "Error loading alarms: " + e);
		}

		removeExpiredOnTimeAlarms();

		// Enabled alarms are registered again on each construction, so their PendingIntents carry
		// the current version code that AlarmReceiver checks.
		for (Alarm a : mAlarms) {
			if (a.isIsEnabled()) {
				enableAlarm(a);
			}
		}
	}

	/**
	 * Alarms are keyed by the MD5 of desc. An existing repeating alarm is left unchanged,
	 * changeable and not yet expired one-time alarms get only a new trigger time, and
	 * notificationDesc and interval are kept.
	 */
	private void addAlarm(String desc, String notificationDesc, long triggerAtMillis, long interval, String type) {

		if (type.equals("one time") && triggerAtMillis < System.currentTimeMillis()) {
			Utils.d(TAG, "Expired Alarm: " + desc + " no need to add");
			return;
		}

		// Example: calling createRepeatingAlarm twice with the same desc finds the first alarm
		// here and returns, so its trigger time and interval are never changed.
		Alarm a = getAlarm(Utils.md5(desc));

		if (a != null && a.getType().equals("repeating"))  {
			Utils.d(TAG, "Alarm: " + desc + " already exists in mAlarms.");
			return;
		}

		// delete expired one time alarms.
		removeExpiredOnTimeAlarms();
		// The lookup is repeated because the pruning above may have removed an expired one-time
		// alarm with this key; in that case a new alarm is built below.
		a = getAlarm(Utils.md5(desc));

		if (a != null && a.getType().equals("changeable")) {
			Utils.d(TAG, "Update Alarm: " + desc + " triggerAtMillis");
			a.setTriggerAtiMillis(triggerAtMillis);
		} else if (a != null && a.getType().equals("one time")) {
			Utils.d(TAG, "Update Alarm: " + desc + " triggerAtMillis");
			a.setTriggerAtiMillis(triggerAtMillis);
		} else {
			Utils.d(TAG, "Alarm: " + desc + " not found. Add to mAlarms");
			a = new Alarm(desc, notificationDesc, triggerAtMillis, interval, type);
			mAlarms.add(a);
		}

		// Scheduling and saving run for both updated and new alarms, and enableAlarm cancels any
		// earlier registration first.
		enableAlarm(a);

		saveAlarms();
	}

	private void cancelAlarm(Alarm alarm) {
		AlarmManager alarmManager = (AlarmManager) mAppContext
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(alarm);
		// AlarmManager.cancel matches on the request code and the intent's action and component,
		// not its extras, so the rebuilt PendingIntent finds the one registered for this alarm.
		alarmManager.cancel(pendingIntent);
	}

	private PendingIntent createPendingIntent(String key, int appVerCode, int requestCode) {
		Intent intent = new Intent(mAppContext, AlarmReceiver.class);
		// key, version code and request code are packed with the Intent for AlarmReceiver.
		intent.setAction("alarm_notification");
		intent.putExtra("key", key);
		intent.putExtra("appVerCode", appVerCode);
		intent.putExtra("requestCode", requestCode);

		// FLAG_CANCEL_CURRENT drops any existing PendingIntent with the same request code and
		// intent before creating the new one, so the extras always hold the values passed here.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mAppContext, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Utils.d("intent = " + intent + "pending intent: " + pendingIntent + " has been created, versionCode = " + appVerCode);
		return pendingIntent;
	}

	// alarm の key と requestCode, 現在の versionCode から生成。
	private PendingIntent createPendingIntent(Alarm alarm) {

		return createPendingIntent(alarm.getKey(), Utils.getCurrentAppVersionCode(mAppContext), alarm.getRequestCode());
	}

	private void enableAlarm(Alarm alarm) {
		// 同じ内容のAlarmを作成する場合上書きされるようにする
		cancelAlarm(alarm);

		// Get AlarmManager.
		AlarmManager alarmManager = (AlarmManager) mAppContext
				.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = createPendingIntent(alarm);
		Utils.d(TAG, "cancel and add pendingIntent " + pendingIntent);

		// A one-shot alarm whose time has passed is not registered at all, and the enabled log is
		// skipped. A repeating alarm is registered even when its first time has already passed.
		if (alarm.getIntervalMillis() == NO_INTERVAL) {
			if (alarm.getTriggerAtiMillis() > System.currentTimeMillis()) {
				// Set alarm.
				alarmManager.set(AlarmManager.RTC_WAKEUP,
						alarm.getTriggerAtiMillis(), pendingIntent);
			} else {
				Utils.d(TAG, alarm +" triggerMillis has past no need to set alarm");
				return;
			}
		} else {
			// Set repeating alarm.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
					alarm.getTriggerAtiMillis(), alarm.getIntervalMillis(),
					pendingIntent);
		}
		Utils.d(TAG, alarm + " has been enabled");
	}

	public static AlarmStore getInstance(Context c) {
		if (sAlarmStore == null) {
			// Keeping the application context means the singleton never holds an Activity passed
			// in as c.
			sAlarmStore = new AlarmStore(c.getApplicationContext());
		}
		return sAlarmStore;
	}

	public void cancelAlarmFromPreviousVersion(String key, int versionCode, int requestCode) {
		// Extras take no part in PendingIntent matching, so the request code alone picks the
		// registration to cancel; the old version code only fills the rebuilt extras.
		PendingIntent pendingIntent = createPendingIntent(key, versionCode, requestCode);
		AlarmManager alarmManager = (AlarmManager) mAppContext
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	// 通知時刻が変更できるアラーム。
	// 同じアラームが既にあれば通知時刻を更新する。
	public void createChangeableAlarm(String desc, String notificationDesc, long triggerMillis) {

		addAlarm(desc, notificationDesc, triggerMillis, NO_INTERVAL,
				"changeable");
	}

	// 毎日一回通知されるアラーム。
	public void createEverydayAlarm(String desc, String notificationDesc, int triggerHour, int triggerMinute) {

		// 時刻の設定
		Calendar cal = Calendar.getInstance();
		long triggerMillis = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, triggerHour);
		cal.set(Calendar.MINUTE, triggerMinute);

		// Seconds and milliseconds are kept from the current time. Example: at 09:00:00.500 with
		// trigger 08:30, cal becomes today 08:30:00.500. That is not more than 3 seconds ahead, so
		// a day is added and the first fire is tomorrow at 08:30:00.500. A trigger within the next
		// 3 seconds also moves to tomorrow.
		if (cal.getTimeInMillis() > triggerMillis + 3000L) {
			Utils.d(TAG, "first alarm will happen today.");
		} else {
			Utils.d(TAG, "first alarm will happen tommorrow");
			// 設定した時刻が現在より前の場合は次の日の設定とする
			cal.setTimeInMillis(cal.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
		}
		triggerMillis = cal.getTimeInMillis();

		addAlarm(desc, notificationDesc, triggerMillis, AlarmManager.INTERVAL_DAY,
				"repeating");
	}

	public void createOneTimeAlarm(String desc, String notificationDesc, long triggerMillis) {
		addAlarm(desc, notificationDesc, triggerMillis, NO_INTERVAL,
				"one time");
	}

	// 一定間隔で繰り返すアラーム。既に登録されている場合は変更しない。
	public void createRepeatingAlarm(String desc, String notificationDesc, long triggerMillis, long interval) {
		addAlarm(desc, notificationDesc, triggerMillis, interval, "repeating");
	}

	// return null if not found;
	public Alarm getAlarm(String key) {
		// Linear scan that returns the first alarm whose key equals key, or null when none does.
		for (Alarm a : mAlarms) {
			if (a.getKey().equals(key)) {
				return a;
			}
		}
		return null;
	}

	public ArrayList<Alarm> getAlarms() {
		// Returns the store's own list, so a caller that changes it changes the store.
		return mAlarms;
	}

	// remove one time alarms whose triggerAtiMillis is smaller than current time.
	public void removeExpiredOnTimeAlarms() {

		// Removing through the iterator is what allows deletion inside the loop. Each removed
		// alarm is first cancelled in AlarmManager, and the file is saved after every removal.
		Iterator<Alarm> it = mAlarms.iterator();
		while (it.hasNext()) {
			Alarm a = it.next();
			if (a.getType().equals("one time")
					&& a.getTriggerAtiMillis() < System.currentTimeMillis()) {
				Utils.d(TAG, "found expired one time alarm: " + a
						+ ", try to delete it.");
				cancelAlarm(a);
				it.remove();
				saveAlarms();
			}
		}
	}

	public void saveAlarms() {
		try {
			// Write failures are only logged, so after an error the in-memory list and the file
			// can differ.
			mAlarmJSONSerializer.saveAlarms(mAlarms);
			Utils.d(TAG, "alarms saved to file");
		} catch (Exception e) {
			Utils.e(TAG, "Error saving alarms: " + e);
		}
	}

	// change enable or not of the alarm.
	public void updateAlarm(String key, boolean isEnabled) {
		Alarm a = getAlarm(key);
		if (a == null) {
			Utils.e(TAG, "unable to find Alarm with key = " + key);
		} else {
			// The flag is set before scheduling or cancelling, so the saved file records the new
			// state in both branches.
			a.setIsEnabled(isEnabled);
			if (isEnabled) {
				enableAlarm(a);
			} else {
				Utils.d(TAG, "cancel alarm: " + a);
				cancelAlarm(a);
			}
			saveAlarms();
		}
	}
}
