/*
 * Tests PermissionCheck's static calls from Unity against an OverrideUnityPlayerNativeActivity
 * built in setUp. Permission checks follow the shadow application's grants and the package
 * manager's rationale flags, requests go to that activity, and outcomes come back to Unity as
 * messages. UnityPlayer.messages keeps each message sent to Unity as an array of object, method
 * and argument. Dialogs appear only after the main looper runs, so the tests idle it before
 * looking for a dialog and again after clicking.
 */
package jp.co.obraria.permissioncheck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckTest {
	private static final String CAMERA = Manifest.permission.CAMERA;
	private Application app;
	private OverrideUnityPlayerNativeActivity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(OverrideUnityPlayerNativeActivity.class).setup().get();
		// The messages are static, so clearing them stops an earlier test's message from being
		// read as the last one.
		UnityPlayer.messages.clear();
	}

	private List<String> lastMessage() {
		// Expects at least one message to have been sent; the newest is turned into a list for
		// comparison.
		return Arrays.asList(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void checkSelfPermissionFollowsTheGrant() {
		assertFalse(PermissionCheck.CheckSelfPermission(CAMERA));
		shadowOf(app).grantPermissions(CAMERA);
		assertTrue(PermissionCheck.CheckSelfPermission(CAMERA));
	}

	@Test
	public void requestedPermissionResultReachesUnity() {
		// Request code 7 reaches the activity unchanged, together with the single permission.
		PermissionCheck.RequestPermissions(CAMERA, 7);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(7, request.requestCode);
		assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);

		// A grant sends OnPermit; a denial and an empty result both send NotAllowed, so a request
		// that returns no result counts as refused.
		activity.onRequestPermissionsResult(7, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(Arrays.asList("PermissionCheck", "OnPermit", ""), lastMessage());
		activity.onRequestPermissionsResult(7, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(Arrays.asList("PermissionCheck", "NotAllowed", ""), lastMessage());
		activity.onRequestPermissionsResult(7, new String[0], new int[0]);
		assertEquals(Arrays.asList("PermissionCheck", "NotAllowed", ""), lastMessage());
	}

	@Test
	public void rationaleFollowsThePackageManager() {
		// Only CAMERA is flagged, so READ_CONTACTS keeps the default false.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		assertTrue(PermissionCheck.ShouldShowRequestPermissionRationale(CAMERA));
		assertFalse(PermissionCheck.ShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS));
	}

	@Test
	public void dialogsShowTheirTextAndSendOnPositive() {
		PermissionCheck.RationaleDialog();
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is the RATIONALE string resource, looked up by name.
		assertEquals(app.getString(app.getResources().getIdentifier("RATIONALE", "string", app.getPackageName())),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("PermissionCheck", "OnPositive", ""), lastMessage());

		// Cleared again, so the second OnPositive can only come from the settings dialog.
		UnityPlayer.messages.clear();
		PermissionCheck.ApplicationSettingDialog();
		ShadowLooper.idleMainLooper();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("application settings"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("PermissionCheck", "OnPositive", ""), lastMessage());
	}

	@Test
	public void openSettingShowsTheAppDetailsAndFinishes() {
		// Opens this package's application details screen and finishes the activity.
		PermissionCheck.OpenSetting();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
		assertEquals(Uri.fromParts("package", app.getPackageName(), null), next.getData());
		assertTrue(activity.isFinishing());
	}
}
