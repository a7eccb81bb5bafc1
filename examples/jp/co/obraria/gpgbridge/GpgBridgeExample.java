/*
 * Defines an incremental achievement with 10 steps, builds the game's activity, and signs in
 * through GpgBridge with three callbacks: success, cancel and failure. Login starts GpgActivity.
 * The test builds it from the started intent, marks the client signed in, and hands it RESULT_OK
 * for the activity it started for a result. Then 3 of the 10 steps are reported and the
 * achievement list is fetched.
 */
package jp.co.obraria.gpgbridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity's part: the player signs in, makes progress on an achievement and the list is read. */
@RunWith(RobolectricTestRunner.class)
public class GpgBridgeExample {
	@Test
	public void run() {
		Games.Achievements.define("ten_wins", "Ten wins", "Win ten matches", Achievement.TYPE_INCREMENTAL, 10, false);
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		final GpgBridge bridge = GpgBridge.getInstance(game);

		bridge.login(new Runnable() {
			public void run() { System.out.println("signed in"); }
		}, new Runnable() {
			public void run() { System.out.println("sign-in cancelled"); }
		}, new Runnable() {
			public void run() { System.out.println("sign-in failed"); }
		});
		GpgActivity relay = Robolectric.buildActivity(GpgActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		// the Play Games sign-in screen: the player signs in
		GoogleApiClient.setSignedIn(true);
		shadowOf(relay).receiveResult(shadowOf(relay).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		bridge.increment("ten_wins", 3, new Runnable() {
			public void run() { System.out.println("3 wins reported"); }
		});
		bridge.getAchievementList(new Runnable() {
			// The array is read inside the callback, after the list has been fetched.
			public void run() { System.out.println("achievements: " + bridge.getAchievementArray()); }
		});
	}
}
