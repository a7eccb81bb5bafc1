/*
 * Calls FlurryAnalytics the way a script would: init with an API key, the user id, session start,
 * an event with a parameter map, a timed event and its end, a page view, then the session end.
 * FlurryAgent.calls, printed last, lists what reached the agent.
 */
package jp.co.obraria.unity.flurry;

import android.app.Activity;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity's part: the game starts a session, logs events and a timed event, and ends the session. */
@RunWith(RobolectricTestRunner.class)
public class FlurryAnalyticsExample {
	@Test
	public void run() {
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		FlurryAnalytics.init(game, "EXAMPLE-API-KEY", true);
		FlurryAnalytics.setUserId("player-42");
		FlurryAnalytics.onStartSession(game);

		HashMap<String, String> params = new HashMap<>();
		params.put("stage", "3");
		System.out.println("logEvent status: " + FlurryAnalytics.logEvent("stage_clear", params));
		System.out.println("timed logEvent status: " + FlurryAnalytics.logEvent("boss_fight", true));
		// Ends the timed event by the same name it was started with, "boss_fight".
		FlurryAnalytics.endTimedEvent("boss_fight", params);
		FlurryAnalytics.onPageView();
		FlurryAnalytics.onEndSession(game);
		System.out.println("Flurry received: " + FlurryAgent.calls);
	}
}
