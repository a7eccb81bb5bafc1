/*
 * Stand-in for Play services' com.google.android.gms.common.ConnectionResult (Play Games services
 * are not served as a jar): why a connection failed. Sign-in required is resolved on the Play
 * Games sign-in screen.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public boolean hasResolution() {
		return errorCode == SIGN_IN_REQUIRED;
	}

	/** Opens the sign-in screen; its result comes back to the activity with requestCode. */
	public void startResolutionForResult(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent("com.google.android.gms.games.SIGN_IN"), requestCode);
	}
}
