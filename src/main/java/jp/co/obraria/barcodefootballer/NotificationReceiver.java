/*
 * Handles the alarm broadcast by posting a system notification built from the title, message and
 * id extras. Both icons come from meta-data declared for this receiver. Tapping the notification
 * opens the Unity activity and removes the notification.
 */
package jp.co.obraria.barcodefootballer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class NotificationReceiver extends BroadcastReceiver{
	
	/** コンストラクタ */
	public NotificationReceiver() {
		super();
	}

	/**
	 * ブロードキャストとして呼ばれる
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// 通知データ
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		// The id defaults to 1 and is passed to notify, so a later notification with the same id
		// replaces this one.
		int id = intent.getIntExtra("id", 1);		
	
		//	取得　
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	
		// 通知時のアクティビティ
		Intent showIntent = new Intent(context, UnityPlayerNativeActivity.class);
		// Request code 0 with no flags gives every notification the same PendingIntent, which only
		// brings up UnityPlayerNativeActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, showIntent, 0);
	
		// アプリのリソース
		int iconId;
		int largeIconId;
		try {
			// Resource ids for both icons are read from this receiver's manifest meta-data, looked
			// up through the component the broadcast was sent to.
			ActivityInfo info = context.getPackageManager().getReceiverInfo(intent.getComponent(), PackageManager.GET_META_DATA);
			Bundle metaData=info.metaData;
			iconId = metaData.getInt("jp.co.obraria.barcodefootballer.R.drawable.ic_stat_notify");
			largeIconId = metaData.getInt("jp.co.obraria.barcodefootballer.R.drawable.ic_launcher");
		} catch (PackageManager.NameNotFoundException e) {
			// If the receiver's package info cannot be found, no notification is posted.
			return;
		}
	
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);
	
		// 作成
		Notification.Builder builder = new Notification.Builder(context);
		Notification notification = builder
			.setTicker(message)
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(iconId)
			.setLargeIcon(largeIcon)
			.setAutoCancel(true)
			.setContentIntent(contentIntent)
			.build();
		
	    notificationManager.notify(id, notification);
	}

}
