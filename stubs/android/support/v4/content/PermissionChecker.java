/*
 * Stand-in for the support library's android.support.v4.content.PermissionChecker (served only as
 * AARs): the called members, handing on to the platform.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionChecker {
	public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

	public static int checkSelfPermission(Context context, String permission) {
		// No app-op check here, unlike the support library.
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
