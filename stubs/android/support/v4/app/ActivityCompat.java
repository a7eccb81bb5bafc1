/*
 * Stand-in for the support library's android.support.v4.app.ActivityCompat (served only as AARs):
 * the called member, handing on to the platform.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		// Skips the support library's API 23 check.
		return activity.shouldShowRequestPermissionRationale(permission);
	}
}
