/*
 * Handles each request from LocalNotification on the IntentService worker thread. It either sets
 * an AlarmManager alarm whose broadcast reaches NotificationReceiver, or cancels that alarm. The
 * broadcast PendingIntent is keyed by the notification id, so a set and a later cancel with the
 * same id act on the same alarm.
 */
package jp.co.obraria.barcodefootballer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
@SuppressLint("NewApi")
public class NotificationAlarm extends IntentService {

	/** コンストラクタ */
	public NotificationAlarm() {
		super("NotificationAlarm");
	}

	/**
	 * サービスとして呼ばれる
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		// Bundle から値を取り出し
		int id = intent.getIntExtra("id", 1);		
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		long time = intent.getLongExtra("time", 0);
		// A missing "cancel" extra defaults to 1, so an Intent without it cancels rather than
		// schedules.
		int cancelNotification = intent.getIntExtra("cancel", 1);
		
		// Intentを呼び出し、NotificationReceiver にセット
		Intent alarmintent = new Intent(this, NotificationReceiver.class);
		alarmintent.putExtra("id", id);
		alarmintent.putExtra("title", title);
		alarmintent.putExtra("message", message);
		// PendingIntent matching ignores extras, so the id used as request code is what ties a
		// cancel to the earlier set; setting again with the same id replaces the earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(this, id, alarmintent, PendingIntent.FLAG_ONE_SHOT);
		AlarmManager am = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		if( pi != null ){
			if( cancelNotification == 1 ){
				am.cancel(pi);
				pi.cancel();				
			}
			else{
		    	// Seconds become wall-clock milliseconds: time 60 fires 60000 ms after now, and
		    	// RTC_WAKEUP wakes the device for it.
		    	long firetime = System.currentTimeMillis() + (time * 1000L);
				am.set(AlarmManager.RTC_WAKEUP, firetime, pi);				
			}
		}
	}
}
