/*
 * Acts as a short-lived relay screen for GpgBridge. A static listener handed in before launch is
 * told when the activity is created and receives its activity results, and the screen closes after
 * forwarding a result. Because the listener is shared static state, only one relay flow is tracked
 * at a time, and it is dropped when the activity is destroyed.
 */
package jp.co.obraria.gpgbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class GpgActivity extends Activity {
	/**
	 * Set just before launch and read in onCreate and onActivityResult; each new launch overwrites
	 * it.
	 */
	private static OnActivityLifeCycleListener sOnActivityLifeCycleListener;
	
	public static void startActivity( Activity activity, GoogleApiClient client, OnActivityLifeCycleListener l, boolean forceStart )
	{
		// Without forceStart the relay opens only while the client is disconnected, so a login on
		// a connected client does nothing and no listener callback runs.
		if( !client.isConnected() || forceStart ){
			sOnActivityLifeCycleListener = l;
			Intent intent = new Intent(activity, GpgActivity.class);
			activity.startActivity(intent);
		}
	}
	
	public static void startActivity( Activity activity, GoogleApiClient client, OnActivityLifeCycleListener l )
	{
		startActivity(activity, client, l, false );
	}
	
	/** 状態変更通知 */
	public interface OnActivityLifeCycleListener {
		void onCreateActivity( Activity activity );
		void onActivityResult(int requestCode, int resultCode, Intent data);
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( sOnActivityLifeCycleListener != null ){
			sOnActivityLifeCycleListener.onActivityResult(requestCode, resultCode, data);
		}
		// The relay closes after every result, whatever the request code.
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( sOnActivityLifeCycleListener != null ){
			sOnActivityLifeCycleListener.onCreateActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing it means a relay opened any other way afterwards gets no listener.
		sOnActivityLifeCycleListener = null; 
	}
}
