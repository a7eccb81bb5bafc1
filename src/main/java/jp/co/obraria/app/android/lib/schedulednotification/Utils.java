/*
 * Static helpers shared by the notification classes. They provide debug logging that stays silent
 * until setContext finds the app debuggable, and lookups of the app name and version code. There
 * is also an upgrade check backed by SharedPreferences and the MD5 hex digest used for alarm keys.
 * The once-a-day check reads the time AlarmReceiver stores when it posts a notification.
 * getApplicationName and the logging switch both depend on the context given to setContext.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Utils {

	private static Context mContext;
	/**
	 * Stays false until setContext runs, so every logging call made before then prints nothing.
	 */
	private static boolean isDebuggable = false;
	private static String TAG = "CYSNL";

	public static void d(String str) {
		if (isDebuggable) {
			Log.d(TAG, getMethodName() + str);
		}
	}

	public static void d(String TAG, String str) {
		if (isDebuggable) {
			Log.d(TAG, getMethodName() + str);
		}
	}

	public static void e(String msg) {
		if (isDebuggable) {
			Log.e(Utils.TAG, msg);
		}
	}

	// TAGと自分で作るスタックを出力
	public static void e(String TAG, String msg) {
		if (isDebuggable) {
			// The new Exception is logged only for its stack trace, which shows where e was
			// called.
			Log.e(TAG, msg, new Exception());
		}
	}

	public static String getApplicationName() {
		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(mContext.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		// Falls back to a fixed label when the package cannot be found. mContext must already have
		// been set by setContext, or the lookup above throws a NullPointerException.
		final String applicationName = (String) (ai != null ? pm
				.getApplicationLabel(ai) : "お知らせ");
		return applicationName;
	}

	public static int getCurrentAppVersionCode(Context c) {
		// Stays -1 when the package lookup fails.
		int versionCode = -1;
		try {
			PackageInfo pi = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static String getMethodName() {
		final StackTraceElement[] ste = Thread.currentThread()
				.getStackTrace();
		return "#" + ste[4].getMethodName() + "() ";
	}

	// check if Application version is Upgraded, and save new Application
	// version to SharedPreferences file.
	public static boolean isAppUpgraded(Context c) {
		SharedPreferences prefs = c
				.getSharedPreferences(
						"jp.co.obraria.app.android.lib.schedulednotification.Utils",
						Context.MODE_PRIVATE);

		// -2 is the default when nothing is stored, and the current code is at least -1, so the
		// first run always counts as an upgrade.
		int storedVersionCode = prefs.getInt("appVersion", -2);

		int currentAppVerCode = getCurrentAppVersionCode(c);

		// Example: stored 3 and current 4 returns true and stores 4; stored 4 and current 4
		// returns false. A failed lookup (-1) also returns true and stores -1.
		if (currentAppVerCode > storedVersionCode
				// version code could not be read
				|| currentAppVerCode == -1) {
			// application version is updated
			prefs = c
					.getSharedPreferences(
							"jp.co.obraria.app.android.lib.schedulednotification.Utils",
							Context.MODE_PRIVATE);
			prefs.edit().putInt("appVersion", currentAppVerCode).commit();

			return true;
		} else {
			return false;
		}
	}

	// MD5ハッシュ文字列を返す
	public static String md5(String value) {
		try {

			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes encodes with the platform default charset, so the digest of non-ASCII text
			// follows that charset.
			md5.update(value.getBytes());
			byte[] result = md5.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Each byte is masked to the range 0 to 255 and appended in hexadecimal.
				sb.append(Integer.toHexString(0xFF & result[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when the MD5 algorithm is unavailable.
		return "";
	}

	// sets the context and whether the application is debuggable.
	public static void setContext(Context context) {
		mContext = context;
		// set isDebuggable
		isDebuggable = (0 != (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}

	// returns true if the notification of the alarm was shown after its previous scheduled time.
	public static boolean wasLastNotificationShown(Context context, Alarm alarm) {
		SharedPreferences prefs = context.getSharedPreferences(
				"jp.co.obraria.app.android.lib.schedulednotification", Context.MODE_PRIVATE);
		// 前回表示された時刻
		long lastShown = prefs.getLong(alarm.getKey(), 0);

		// アラームの時刻をセット
		Calendar cal = Calendar.getInstance();
		// Only the hour and minute of the trigger time are used; the date, seconds and
		// milliseconds come from the current time.
		cal.setTimeInMillis(alarm.getTriggerAtiMillis());
		int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		Utils.d("時間: hour = " + hourOfDay + ", minute = " + minutes);

		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minutes);

		// 前回、予定アラーム時刻となる時刻 (= a day ago)
		long lastAlarm = cal.getTimeInMillis() - AlarmManager.INTERVAL_DAY;

		Utils.d("前回表示された時間: lastShown = " + lastShown + ", 前回予定アラーム時間: lastAlarm = " + lastAlarm);

		// Example: trigger 08:30, now exactly 10:00:00 on day 2, so lastAlarm is day 1 at
		// 08:30:00. A notification stored at day 1 08:30:05 gives true and the fire is skipped. A
		// key that was never stored reads 0 and gives false.
		return lastShown > lastAlarm;
	}
}
