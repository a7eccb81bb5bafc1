/*
 * Handles the broadcast that each scheduled alarm fires. It reads the key, version code and
 * request code that AlarmStore packed into the intent. Alarms scheduled under another app version
 * are cancelled; otherwise the alarm is looked up in AlarmStore. For the alarm_notification action
 * it posts a notification that opens NotificationIntermediateActivity with the alarm's
 * description. A daily repeating alarm already shown since its previous slot is skipped, and the
 * posting time is saved in SharedPreferences under the alarm key for that check. Expired one-time
 * alarms are pruned afterwards.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.obraria.app.android.lib.commons.tracker.TrackerWrapper;

public class AlarmReceiver extends BroadcastReceiver {
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	private Intent mIntent;
	private PendingIntent mPendingIntent;
	private final String TAG = "AlarmReceiver";
	
	@SuppressLint("ParserError")
	@Override
	public void onReceive(Context context, Intent intent) {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateStr = sdf.format(new Date(System.currentTimeMillis()));
		
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		String key = "";
		// Without extras the version code stays 0 and the key stays empty, so the check below
		// treats the intent as coming from an old version unless the current version code is also
		// 0.
		int createdAppVerCode = 0;
		int requestCode = 0;
		if (extras != null) {
			key = extras.getString("key");
			createdAppVerCode = extras.getInt("appVerCode");
			requestCode = extras.getInt("requestCode");
		} else {
			Utils.e(TAG, "unable to get intent extras");
		}
		
		int currentAppVerCode = Utils.getCurrentAppVersionCode(context);
		// Any mismatch, older or newer, takes this branch. For example, an alarm made under
		// version 3 that fires under version 4 is cancelled through a PendingIntent rebuilt with
		// code 3 and its request code, and no notification is shown.
		if (createdAppVerCode != currentAppVerCode) {
			Utils.d("intent is created by old versionCode: " + createdAppVerCode + ", key = " + key + "request code = " + requestCode
					+ " will be cancelled.");
			AlarmStore.getInstance(context).cancelAlarmFromPreviousVersion(key, createdAppVerCode, requestCode);
			return;
		} else {
			Utils.d("intent is from current version");
		}
		
		Alarm alarm = AlarmStore.getInstance(context).getAlarm(key);

		if (alarm == null) {
			Utils.e(TAG, "no Alarm found with key = "+ key + ", createdAppVersionCode = " + createdAppVerCode);
			return;
		}

		// 一日一回のアラームで、既に通知が表示されていればスキップする。
		if (alarm.getType().equals("repeating") && alarm.getIntervalMillis() == AlarmManager.INTERVAL_DAY) {
			Utils.d("found 一日一回のアラーム" + alarm);

			if (Utils.wasLastNotificationShown(context, alarm)) {
				Utils.d("前回の通知が表示されたことがあるので、スキップします");
				return;
			}
		}

		Utils.d("AlarmReceiver.onReceive() " + dateStr + ", desc = " +  alarm.getNotificationDescription() + ", intent = " + intent);

		if ("alarm_notification".equals(action)) {
			mIntent = new Intent(context, NotificationIntermediateActivity.class);
			mIntent.putExtra(NotificationIntermediateActivity.EXTRA_ALARM_DESC,
					alarm.getNotificationDescription());

			mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// アプリアイコンを通知アイコンとする。
			int icon = context.getResources().getIdentifier("ic_launcher",
					"drawable", context.getPackageName());
			// The alarm's request code keeps each alarm's PendingIntent apart, so tapping a
			// notification delivers its own description.
			mPendingIntent = PendingIntent.getActivity(context,
					alarm.getRequestCode(), mIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// getApplicationName reads the context Utils was given when AlarmStore was built. It
			// falls back to a fixed label if the package info cannot be found.
			String contentTitle = Utils.getApplicationName();

			mNotification = new Notification.Builder(context)
					.setSmallIcon(icon)
					.setTicker(alarm.getNotificationDescription())
					.setWhen(System.currentTimeMillis())
					.setContentTitle(contentTitle)
					.setContentText(alarm.getNotificationDescription())
					.setContentIntent(mPendingIntent)
					.build();
			// The assignment leaves FLAG_AUTO_CANCEL as the only flag, so the notification is
			// removed when tapped.
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;

			TrackerWrapper.init(context.getApplicationContext());
			TrackerWrapper.sendEvent("local notification", "表示", alarm.getNotificationDescription() + " received at " + dateStr, 1L);

			// The request code is used as the notification id, so a later fire of the same alarm
			// replaces its earlier notification instead of adding a second one.
			mNotificationManager.notify(alarm.getRequestCode(), mNotification);

			// 通知を実際に表示した時刻を記録。一日一回のアラームの通知をスキップするために使用します。
			SharedPreferences prefs = context.getSharedPreferences("jp.co.obraria.app.android.lib.schedulednotification", Context.MODE_PRIVATE);
			// commit writes synchronously, so the timestamp is stored before the receiver returns.
			// wasLastNotificationShown later compares it against the alarm's previous scheduled
			// time.
			prefs.edit().putLong(key, System.currentTimeMillis()).commit();

			// delete expired one time alarms.
			AlarmStore.getInstance(context).removeExpiredOnTimeAlarms();
		}
	}
}
