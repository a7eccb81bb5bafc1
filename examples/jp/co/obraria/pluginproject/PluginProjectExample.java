/*
 * Sends a sticky battery broadcast (discharging, level 57) and initialises PluginProject with the
 * activity. It prints the battery, signal, country and time-zone values the plugin reads, then
 * calls Destroy. Last, it opens IntentReceiveActivity with an ACTION_VIEW intent for the link, as
 * the system would.
 */
package jp.co.obraria.pluginproject;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Unity's part: the script reads the device values, and a link opens the game. */
@RunWith(RobolectricTestRunner.class)
public class PluginProjectExample {
	@Test
	public void run() {
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		// Being sticky, this intent stays available to receivers registered after it was sent.
		game.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_LEVEL, 57));

		PluginProject plugin = new PluginProject();
		plugin.Init(game);
		System.out.println("battery status " + plugin.GetStatus() + ", level " + plugin.GetLevel());
		System.out.println("Wi-Fi level " + plugin.GetNetworkLevel(false) + ", carrier level " + plugin.GetNetworkLevel(true));
		System.out.println("country " + plugin.GetLocaleDefaultCountry() + ", time zone " + plugin.GetTimeZoneName() + " / " + plugin.GetTimeZoneLongName());
		plugin.Destroy();

		// a link obraria://ranking/week is opened
		Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("obraria://ranking/week"))).setup();
		// Runs the main-looper tasks due within the next 10 ms, including short delayed posts.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
	}
}
