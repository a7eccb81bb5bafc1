/*
 * Handles a VIEW intent by passing the URI's host to the Unity object WebViewDialog through
 * TriggerOpenURL, then closes itself. onCreate stores the instance in a static field and schedules
 * a message 10 ms later. The static handler then sends the host, finishes the activity and clears
 * the field, so a later message with no new onCreate does nothing.
 */
package jp.co.obraria.pluginproject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IntentReceiveActivity extends Activity
{

	/////////////////////////////
	// メンバー変数
	/////////////////////////////

	private static IntentReceiveActivity	mThisActivity			= null;


	/////////////////////////////
	// メソッド
	/////////////////////////////

	public void UnitySendMessage()
	{
		// Reads the intent that started this activity; only ACTION_VIEW with non-null data is
		// forwarded, and anything else is dropped.
		Intent intent = this.getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri u = intent.getData();
            if (u != null){
                String uriString	= u.getHost();
				Log.d("IntentReceiveActivity", "------------------");
				Log.d("IntentReceiveActivity", String.valueOf(uriString));
				UnityPlayer.UnitySendMessage("WebViewDialog", "TriggerOpenURL", uriString);
				Log.d("IntentReceiveActivity", "------------------");
            }
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Log.d("IntentReceiveActivity", "------------------");
		Log.d("IntentReceiveActivity", "onCreate");
		Log.d("IntentReceiveActivity", "------------------");

		//自クラスの参照を退避(Activityを取り出す為)
		mThisActivity	= this;

		// 10ミリ秒後にActivity移動
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}

	/////////////////////////////
	// Handler
	/////////////////////////////

	private static Handler mMoveActivityHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The field is set by onCreate and cleared below, so each stored instance is handled
			// at most once.
			if (mThisActivity != null)
			{
				Log.d("IntentReceiveActivity", "------------------");
				Log.d("IntentReceiveActivity", "handleMessage");
				Log.d("IntentReceiveActivity", "------------------");

				mThisActivity.UnitySendMessage();
				mThisActivity.finish();
				mThisActivity	= null;
			}
		}
	};

}
