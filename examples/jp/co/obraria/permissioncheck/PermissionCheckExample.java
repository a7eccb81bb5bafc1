/*
 * Builds OverrideUnityPlayerNativeActivity, then calls PermissionCheck's static methods in the
 * order a script would: SDK level, whether the camera permission is held, whether to show a
 * rationale, the rationale dialog, then the request. The dialog is found through ShadowAlertDialog
 * and its positive button is clicked. The system's answer is fed to the activity's
 * onRequestPermissionsResult under request code 1, the code RequestPermissions was given.
 */
package jp.co.obraria.permissioncheck;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Unity's part: the script checks the camera permission, shows the rationale and asks for it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionCheckExample {
	@Test
	public void run() {
		OverrideUnityPlayerNativeActivity game = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
		String camera = Manifest.permission.CAMERA;

		System.out.println("SDK " + PermissionCheck.GetSdkVersion() + ", camera granted: " + PermissionCheck.CheckSelfPermission(camera)
				+ ", show rationale: " + PermissionCheck.ShouldShowRequestPermissionRationale(camera));
		PermissionCheck.RationaleDialog();
		// Idling runs anything queued on the main looper before the dialog is looked up.
		ShadowLooper.idleMainLooper();
		System.out.println("dialog: " + org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		PermissionCheck.RequestPermissions(camera, 1);
		// the user allows it in the system dialog
		game.onRequestPermissionsResult(1, new String[] {camera}, new int[] {PackageManager.PERMISSION_GRANTED});
	}
}
