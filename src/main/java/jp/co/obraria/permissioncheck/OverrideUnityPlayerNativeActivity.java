/*
 * Forwards the result of a runtime permission request to the Unity object PermissionCheck, sending
 * OnPermit or NotAllowed with an empty argument.
 */
package jp.co.obraria.permissioncheck;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

public class OverrideUnityPlayerNativeActivity extends UnityPlayerNativeActivity
{

	private final static String		PERMISSION_CKECK_TAG			= "permissioncheck";
	private final static String		PERMISSION_SEND_MESSAGE_OBJECT	= "PermissionCheck";

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Only the first result is read, which fits the one-permission requests made by
		// PermissionCheck.RequestPermissions; an empty array counts as not allowed.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			UnityPlayer.UnitySendMessage(PERMISSION_SEND_MESSAGE_OBJECT, "OnPermit", "");
		}else{
			UnityPlayer.UnitySendMessage(PERMISSION_SEND_MESSAGE_OBJECT, "NotAllowed", "");
		}
	}

}
