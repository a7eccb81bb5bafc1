/*
 * Stand-in for Mixpanel's com.mixpanel.android.mpmetrics.MixpanelAPI (an analytics service, not
 * served as a jar): the four members the SDK calls, writing each call to the log.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class MixpanelAPI {
	private static final String TAG = "MixpanelAPI";
	private final String token;

	private MixpanelAPI(String token) {
		this.token = token;
	}

	public static MixpanelAPI getInstance(Context context, String token) {
		return new MixpanelAPI(token);
	}

	public void identify(String distinctId) {
		Log.i(TAG, token + " identify " + distinctId);
	}

	public void track(String eventName, JSONObject properties) {
		Log.i(TAG, token + " track " + eventName + " " + properties);
	}

	public void flush() {
		Log.i(TAG, token + " flush");
	}
}
