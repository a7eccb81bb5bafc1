/*
 * Writes init and each event to the Android log at info level and records nothing else; a null
 * label or value prints as "null".
 */
package jp.co.obraria.app.android.lib.commons.tracker;

import android.content.Context;
import android.util.Log;

/**
 * The app's analytics wrapper. No analytics service is available here, so each event is recorded
 * in the log.
 */
public class TrackerWrapper {
	private static final String TAG = "TrackerWrapper";

	public static void init(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static void sendEvent(String category, String action, String label, Long value) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
