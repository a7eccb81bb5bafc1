/*
 * Static helpers called from Unity to check, explain and request one runtime permission at a time,
 * each acting on UnityPlayer.currentActivity. The check and rationale queries return booleans
 * directly. RequestPermissions starts the system prompt, and its answer comes back through the
 * activity's onRequestPermissionsResult, such as OverrideUnityPlayerNativeActivity's. The two
 * dialogs report the OK tap to the Unity object PermissionCheck as OnPositive, and OpenSetting
 * sends the user to the app's settings page. Exceptions are logged and swallowed, so callers get
 * fallback values instead.
 */
package jp.co.obraria.permissioncheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionCheck extends Activity
{

	/**
	 * Compile-time switch for the Log.d traces; while it is false, those branches never run.
	 */
	public static final boolean		PERMISSION_CKECK_DEBUG			= false;

	private final static String		PERMISSION_CKECK_TAG			= "permissioncheck";
	private final static String		PERMISSION_SEND_MESSAGE_OBJECT	= "PermissionCheck";

	/**
	 * Runtime permissions start at API 23, so CheckSelfPermission chooses its path by comparing
	 * against this.
	 */
	private static final int		NEED_ANDROID_SDK				= Build.VERSION_CODES.M;

	/**
	 * Replaced on each dialog call and used only to post the dialog work to the main looper.
	 */
	private static Handler			m_handler						= null;

	public PermissionCheck()
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "Constructor");
	}

	public static void ApplicationSettingDialog()
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "ApplicationSettingDialog");

		// The dialog is built and shown in a post to the main looper, so it runs on the UI thread
		// whichever thread calls this.
		m_handler = new Handler(Looper.getMainLooper());
		m_handler.post(new Runnable() {
			@Override public void run() {
				try {
					// The dialog is not cancelable, so OK is the only way out and always sends
					// OnPositive. The text comes from the string resource APPLICATION_SETTING, and
					// is empty if the lookup fails.
					AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setMessage(getString("APPLICATION_SETTING"))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UnityPlayer.UnitySendMessage(PERMISSION_SEND_MESSAGE_OBJECT, "OnPositive", "");
								}
							})
						.create();
					alertDialog.show();
				}
				catch (Exception e) {
					Log.e(PERMISSION_CKECK_TAG, e.toString());
				}
			}
		});
	}

	public static boolean CheckSelfPermission(String permission)
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "CheckSelfPermission [" + permission + "]");

		// Starts as true, so if an exception occurs, for example when there is no current
		// activity, the permission is reported as granted.
		boolean isReturn = true;
		try {
			if (GetSdkVersion() >= NEED_ANDROID_SDK) {
				// At API 23 and above the application context answers; below that the support
				// PermissionChecker is asked.
				isReturn = (UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
			} else {
				isReturn = (PermissionChecker.checkSelfPermission(UnityPlayer.currentActivity, permission) == PermissionChecker.PERMISSION_GRANTED);
			}
		}
		catch (Exception e) {
			Log.e(PERMISSION_CKECK_TAG, e.toString());
		}

		return isReturn;
	}

	public static int GetSdkVersion()
	{
		if (PERMISSION_CKECK_DEBUG) {
			int version = Build.VERSION.SDK_INT;
			Log.d(PERMISSION_CKECK_TAG, "GetSdkVersion [" +  version + "]");
		}
		return Build.VERSION.SDK_INT;
	}

	public static void OpenSetting()
	{
		try {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// A package:<name> URI makes the settings screen open on this app's own details page.
			intent.setData(Uri.fromParts("package", UnityPlayer.currentActivity.getPackageName(), null));

            UnityPlayer.currentActivity.startActivity(intent);
			// The Unity activity is finished right after settings are launched.
			UnityPlayer.currentActivity.finish();
        }
        catch (Exception e) {
            Log.e(PERMISSION_CKECK_TAG, e.toString());
        }
	}

	public static void RationaleDialog()
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "RationaleDialog");

		m_handler = new Handler(Looper.getMainLooper());
		m_handler.post(new Runnable() {
			@Override public void run() {
				try {
					// Same flow as ApplicationSettingDialog but with the RATIONALE text, and it
					// sends the same OnPositive message, so the reply does not say which dialog
					// was closed.
					AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity)
						.setMessage(getString("RATIONALE"))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									UnityPlayer.UnitySendMessage(PERMISSION_SEND_MESSAGE_OBJECT, "OnPositive", "");
								}
							})
						.create();
					alertDialog.show();
				}
				catch (Exception e) {
					Log.e(PERMISSION_CKECK_TAG, e.toString());
				}
			}
		});
	}

	public static void RequestPermissions(String permission, int requestCode)
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "RequestPermissions permission [" + permission + "] requestCode [" + requestCode + "]");

		try {
			// The single permission is wrapped in a one-element array, matching the index-0 read
			// in onRequestPermissionsResult.
			String [] permissions = new String[1];
			permissions[0] = permission;
			UnityPlayer.currentActivity.requestPermissions(permissions, requestCode);
		}
		catch (Exception e) {
			Log.e(PERMISSION_CKECK_TAG, e.toString());
		}
	}

	public static boolean ShouldShowRequestPermissionRationale(String permission)
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "ShouldShowRequestPermissionRationale permission [" + permission + "]");
		
		// Stays false on any exception, so a failed query reads as no rationale needed.
		boolean isReturn = false;
		try {
			isReturn = ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission);
		}
		catch (Exception e) {
			Log.e(PERMISSION_CKECK_TAG, e.toString());
		}

		return isReturn;
	}

	private static String getString(String szText)
	{
		if (PERMISSION_CKECK_DEBUG) Log.d(PERMISSION_CKECK_TAG, "getString [" + szText + "]");
		
		String szReturn = "";
		try {
			// Looks up the string resource by name in the app package. An unknown name yields id
			// 0, getString then throws, and the empty string is returned.
			int	id = UnityPlayer.currentActivity.getResources().getIdentifier(szText, "string", UnityPlayer.currentActivity.getPackageName());
			szReturn = UnityPlayer.currentActivity.getApplicationContext().getString(id);
		}
		catch (Exception e) {
			Log.e(PERMISSION_CKECK_TAG, e.toString());
		}
		
		return szReturn;
	}

}
