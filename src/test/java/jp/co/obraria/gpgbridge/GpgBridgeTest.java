/*
 * Drives GpgBridge through its relay activity. A bridge call that needs UI starts GpgActivity from
 * the game activity, the test builds that relay from the started intent, and results of screens
 * the relay opened for a result are fed back with receiveResult. Callbacks are Runnables that
 * append their name to ran, so both order and count are asserted as one string.
 * GoogleApiClient.setSignedIn decides whether connecting succeeds at once or the relay opens the
 * sign-in screen. setUp clears the bridge singleton and signs out, so no test inherits a
 * connection.
 */
package jp.co.obraria.gpgbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GpgBridgeTest {
	private Activity game;
	private GpgBridge bridge;
	/**
	 * ArrayList.toString renders the recorded names as "[a, b]", which the assertions compare
	 * against.
	 */
	private final List<String> ran = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// a new process: no bridge, nobody signed in
		Field instance = GpgBridge.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		GoogleApiClient.setSignedIn(false);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		bridge = GpgBridge.getInstance(game);
	}

	private Runnable record(final String name) {
		return new Runnable() {
			public void run() {
				ran.add(name);
			}
		};
	}

	/** Android starts the relay activity that the bridge asked for. */
	private GpgActivity relay() {
		// Takes the started intent off the list, so every bridge call that starts a relay needs
		// exactly one relay() after it.
		Intent started = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(GpgActivity.class, started).setup().get();
	}

	private GpgActivity login() {
		// The three callbacks run on success, on cancel and on failure of the connection.
		bridge.login(record("connected"), record("cancelled"), record("failed"));
		return relay();
	}

	/** The screen the relay opened for a result answers with resultCode. */
	private static void answer(GpgActivity relay, int resultCode) {
		// receiveResult hands the code to the relay's onActivityResult with null data.
		ShadowActivity.IntentForResult opened = shadowOf(relay).getNextStartedActivityForResult();
		shadowOf(relay).receiveResult(opened.intent, resultCode, null);
	}

	@Test
	public void signedInPlayerConnectsThroughTheRelay() {
		GoogleApiClient.setSignedIn(true);
		GpgActivity relay = login();

		assertEquals("[connected]", ran.toString());
		assertTrue(bridge.isConnected());
		// The relay finishes itself once the connection is made.
		assertTrue(relay.isFinishing());
	}

	@Test
	public void signInScreenResultDecidesTheCallback() {
		GpgActivity relay = login();
		// Each login opens a new relay: cancel runs "cancelled", and 10002 runs "failed" and is
		// kept as the result code.
		answer(relay, Activity.RESULT_CANCELED);
		relay = login();
		answer(relay, 10002);
		assertEquals(10002, bridge.GetResultCode());

		relay = login();
		// Signed in before the OK result arrives, so the reconnect that follows the sign-in screen
		// succeeds.
		GoogleApiClient.setSignedIn(true);
		answer(relay, Activity.RESULT_OK);
		assertEquals("[cancelled, failed, connected]", ran.toString());
		assertTrue(bridge.isConnected());
	}

	@Test
	public void connectionErrorWithoutResolutionFailsAndClosesTheRelay() {
		GpgActivity relay = login();
		// Play services reports an error that no screen can resolve, such as a network error
		bridge.onConnectionFailed(new ConnectionResult(7));

		// Only the failure callback runs, and the relay closes.
		assertEquals("[failed]", ran.toString());
		assertTrue(relay.isFinishing());
	}

	@Test
	public void logoutAndDisconnectEndTheConnection() {
		GoogleApiClient.setSignedIn(true);
		login();
		// disconnect ends the connection but keeps the sign-in, so the next login connects without
		// a screen; logout signs out, so the third login shows the sign-in screen.
		bridge.disconnect();
		assertFalse(bridge.isConnected());
		login();
		bridge.logout(record("logged out"));
		assertFalse(bridge.isConnected());
		// signed out: the next login asks for sign-in again
		GpgActivity relay = login();
		assertEquals("com.google.android.gms.games.SIGN_IN",
				shadowOf(relay).getNextStartedActivityForResult().intent.getAction());
		assertEquals("[connected, connected, logged out]", ran.toString());
	}

	@Test
	public void achievementProgressIsReportedAndListed() throws Exception {
		Games.Achievements.define("first_goal", "First goal", "Score a goal", Achievement.TYPE_STANDARD, 0, false);
		Games.Achievements.define("hat_trick", "Hat trick", "Score 8 goals", Achievement.TYPE_INCREMENTAL, 8, true);
		Games.Achievements.define("derby", "Derby", "Win 4 derbies", Achievement.TYPE_INCREMENTAL, 4, false);
		// While disconnected the callback is never run ("not connected" is absent from ran), and
		// there is no achievement list yet.
		bridge.setStep("hat_trick", 1, record("not connected"));
		assertNull(bridge.getAchievementArray());
		GoogleApiClient.setSignedIn(true);
		login();

		bridge.setStep("hat_trick", 1, record("step"));
		bridge.increment("hat_trick", 2, record("increment"));
		// -1 for a standard achievement unlocks it; 4 of 4 completes derby.
		bridge.reportProgress("first_goal", -1, record("unlocked"));
		bridge.reportProgress("derby", 4, record("derby done"));
		bridge.getAchievementList(record("listed"));

		assertEquals("[connected, step, increment, unlocked, derby done, listed]", ran.toString());
		JSONArray list = new JSONObject(bridge.getAchievementArray()).getJSONArray("achievements");
		JSONObject firstGoal = list.getJSONObject(0);
		assertTrue(firstGoal.getBoolean("completed"));
		// A standard achievement reports -1 for both percent and points.
		assertEquals(-1, firstGoal.getDouble("percentCompleted"), 0);
		assertEquals(-1, firstGoal.getInt("points"));
		assertEquals("achievements/first_goal/unlocked.png", firstGoal.getString("imageUrl"));
		JSONObject hatTrick = list.getJSONObject(1);
		assertFalse(hatTrick.getBoolean("completed"));
		assertFalse(hatTrick.getBoolean("hidden"));
		// setStep 1 then increment 2 leaves 3 of 8 steps: 3 / 8 = 0.375, and points equal the
		// current steps.
		assertEquals(0.375, hatTrick.getDouble("percentCompleted"), 0);
		assertEquals(3, hatTrick.getInt("points"));
		assertEquals("Score 8 goals", hatTrick.getString("unachievedDescription"));
		assertTrue(list.getJSONObject(2).getBoolean("completed"));
	}

	@Test
	public void achievementScreenResult10001Disconnects() {
		GoogleApiClient.setSignedIn(true);
		login();
		bridge.showAchievement();
		GpgActivity relay = relay();
		ShadowActivity.IntentForResult opened = shadowOf(relay).getNextStartedActivityForResult();
		// The achievements screen is opened by a new relay under REQUEST_ACHIEVEMENTS.
		assertEquals(GpgBridge.REQUEST_ACHIEVEMENTS, opened.requestCode);

		// Result code 10001 from that screen is kept and ends the connection.
		shadowOf(relay).receiveResult(opened.intent, 10001, null);
		assertEquals(10001, bridge.GetResultCode());
		assertFalse(bridge.isConnected());
	}
}
