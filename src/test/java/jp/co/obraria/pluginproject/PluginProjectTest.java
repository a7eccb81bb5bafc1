/*
 * Robolectric tests for PluginProject and IntentReceiveActivity, each starting from a fully set-up
 * Activity and an emptied UnityPlayer.messages. The battery getters are checked three ways: they
 * read a sticky broadcast at Init, they follow later broadcasts once the main looper runs, and
 * they stop changing after Destroy. Network levels come from the shadowed WifiManager and from a
 * SignalStrength pushed into the shadowed TelephonyManager. Locale and time zone getters run under
 * Japanese JVM defaults that are put back afterwards, and the intent test reads what the activity
 * sends to Unity.
 */
package jp.co.obraria.pluginproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class PluginProjectTest {
	private Application app;
	private Activity activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// messages is static and outlives a test, so it is emptied here; the intent test reads it
		// by index from 0.
		UnityPlayer.messages.clear();
	}

	/**
	 * Only status and level are set, the two extras the battery getters are checked against.
	 */
	private static Intent battery(int status, int level) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status)
				.putExtra(BatteryManager.EXTRA_LEVEL, level);
	}

	@Test
	public void batteryValuesFollowTheBroadcastUntilDestroy() {
		// Sticky, so a receiver that Init registers later is handed this charging/80 state at
		// once; a plugin not yet initialised answers 0.
		app.sendStickyBroadcast(battery(BatteryManager.BATTERY_STATUS_CHARGING, 80));
		PluginProject plugin = new PluginProject();
		assertEquals(0, plugin.GetStatus());

		plugin.Init(activity);
		assertEquals(PluginProject.BATTERY_STATUS.BS_CHARGING.ordinal(), plugin.GetStatus());
		assertEquals(80, plugin.GetLevel());

		app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_FULL, 100));
		// Non-sticky broadcasts are delivered on the main looper, so it must be idled before the
		// new status can be read.
		ShadowLooper.idleMainLooper();
		assertEquals(PluginProject.BATTERY_STATUS.BS_FULL.ordinal(), plugin.GetStatus());

		plugin.Destroy();
		app.sendBroadcast(battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 99));
		ShadowLooper.idleMainLooper();
		// The level is still 100 from the FULL broadcast rather than 99, which shows that Destroy
		// stopped the plugin receiving battery changes.
		assertEquals(100, plugin.GetLevel());
	}

	@Test
	public void networkLevelsComeFromWifiAndTheCarrier() {
		PluginProject plugin = new PluginProject();
		plugin.Init(activity);
		// the shadow of WifiManager.calculateSignalLevel reads this share of the levels asked for
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		// The finally puts the static share back to 1, because the shadow keeps the value for
		// later tests too.
		try {
			assertEquals(2, plugin.GetNetworkLevel(false));
		} finally {
			ShadowWifiManager.setSignalLevelInPercent(1f);
		}
		// The carrier level is 0 until a signal strength is given to the telephony shadow.
		assertEquals(0, plugin.GetNetworkLevel(true));

		// An LTE-only SignalStrength whose level the platform computes from these values; checking
		// that level is above 0 keeps the last assertion from passing with both sides at 0.
		SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRssi(-60).build())).build();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(strength);
		// Runs the callbacks queued on the main looper after the strength is set, before the
		// plugin is asked for its level.
		ShadowLooper.idleMainLooper();
		assertTrue(strength.getLevel() > 0);
		assertEquals(strength.getLevel(), plugin.GetNetworkLevel(true));
	}

	@Test
	public void localeAndTimeZoneGetters() {
		// Locale and TimeZone defaults are JVM-wide, so they are saved here and restored in the
		// finally for later tests.
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			Locale.setDefault(Locale.JAPAN);
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			PluginProject plugin = new PluginProject();

			assertEquals("JP", plugin.GetLocaleDefaultCountry());
			// Only the start is fixed, because the available-locale list after it depends on the
			// runtime.
			assertTrue(plugin.GetLocaleList().startsWith("getDefault:\nja_JP\nCountry:\nJP\n\ngetAvailableLocales List:\n"));
			assertEquals("日本標準時", plugin.GetTimeZoneLongName());
			assertEquals("JST", plugin.GetTimeZoneShortName());
			assertEquals(TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT), plugin.GetTimeZoneName());
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void viewIntentSendsItsHostToUnityAndOtherActionsNothing() {
		// ACTION_VIEW with a custom-scheme URI whose host is news and whose path is /42.
		IntentReceiveActivity opened = Robolectric.buildActivity(IntentReceiveActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("obraria://news/42"))).setup().get();
		// Advances the main looper clock by 10 ms and runs whatever is due, so any work the
		// activity posts, even with a short delay, has run.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		// The message goes to WebViewDialog.TriggerOpenURL, and its argument is only the URI host:
		// the path /42 is not sent.
		assertEquals(Arrays.asList("WebViewDialog", "TriggerOpenURL", "news"), Arrays.asList(UnityPlayer.messages.get(0)));
		assertTrue(opened.isFinishing());

		UnityPlayer.messages.clear();
		opened = Robolectric.buildActivity(IntentReceiveActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		// Any other action sends nothing, yet the activity still finishes.
		assertTrue(UnityPlayer.messages.isEmpty());
		assertTrue(opened.isFinishing());
	}
}
