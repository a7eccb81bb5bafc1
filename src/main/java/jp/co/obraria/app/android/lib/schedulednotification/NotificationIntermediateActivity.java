/*
 * Trampoline activity that forwards the EXTRA_ALARM_DESC string from its own intent to the app's
 * launch activity and then finishes at once, so it never stays on the back stack.
 */
package jp.co.obraria.app.android.lib.schedulednotification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from an alarm notification: passes the user on to the app's launch activity, with the
 * notification's description, and finishes.
 */
public class NotificationIntermediateActivity extends Activity {
	public static final String EXTRA_ALARM_DESC = "jp.co.obraria.app.android.lib.schedulednotification.alarm_desc";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The launch intent is null when the package has no launcher activity; nothing is started
		// then, but the activity still finishes.
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.putExtra(EXTRA_ALARM_DESC, getIntent().getStringExtra(EXTRA_ALARM_DESC));
			startActivity(launch);
		}
		finish();
	}
}
