/*
 * Tests the static FlurryAnalytics bridge against the FlurryAgent stub, whose calls list logs
 * every call as text, and against UnityPlayer.messages, which records what the bridge sends to
 * Unity. setUp empties both logs, initialises with a key and logging on, turns event logging on
 * and starts a session, so every test begins with the stub's event counts at zero. logEvent is
 * checked by the numbers the bridge returns for each stub status, and the other calls by the exact
 * text the stub logged.
 */
package jp.co.obraria.unity.flurry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Criteria;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlurryAnalyticsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		FlurryAgent.calls.clear();
		UnityPlayer.messages.clear();
		FlurryAnalytics.init(app, "API-KEY", true);
		FlurryAnalytics.setLogEvents(true);
		FlurryAnalytics.onStartSession(app);
	}

	/**
	 * Builds count entries k0=v0, k1=v1 and so on; 11 entries go past the stub's limit of 10
	 * parameters.
	 */
	private static HashMap<String, String> params(int count) {
		HashMap<String, String> params = new HashMap<>();
		for (int i = 0; i < count; i++) {
			params.put("k" + i, "v" + i);
		}
		return params;
	}

	private static List<String> lastUnityMessage() {
		return Arrays.asList(UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
	}

	@Test
	public void logEventFormsReachFlurryAndReturnTheStatusNumber() {
		// The bridge returns 4 for a recorded event, whichever overload is used.
		assertEquals(4, FlurryAnalytics.logEvent("goal"));
		assertEquals(4, FlurryAnalytics.logEvent("goal", params(1)));
		assertEquals(4, FlurryAnalytics.logEvent("match", true));
		assertEquals(4, FlurryAnalytics.logEvent("match", params(1), true));
		// The first four lines come from setUp; init's third argument appears as a separate
		// setLogEnabled call.
		assertEquals(Arrays.asList("init: API-KEY", "setLogEnabled: true", "setLogEvents: true", "onStartSession",
				"logEvent: goal null false", "logEvent: goal {k0=v0} false", "logEvent: match null true", "logEvent: match {k0=v0} true"),
				FlurryAgent.calls);
	}

	@Test
	public void everyRecordStatusMapsToItsNumber() {
		// 11 parameters give 3 and are not counted, so the next 300 distinct names fill the set of
		// unique events.
		assertEquals(3, FlurryAnalytics.logEvent("goal", params(11)));
		for (int i = 0; i < 300; i++) {
			FlurryAnalytics.logEvent("event" + i);
		}
		// A 301st distinct name gives 5, and it is not counted either.
		assertEquals(5, FlurryAnalytics.logEvent("one more"));
		for (int i = 0; i < 700; i++) {
			// event1 is already known, so these 700 calls are recorded and bring the count from
			// 300 to exactly 1000.
			FlurryAnalytics.logEvent("event1");
		}
		// The 1001st event gives 1.
		assertEquals(1, FlurryAnalytics.logEvent("event1"));
		FlurryAnalytics.onEndSession(app);
		// Outside a session the bridge returns 2 (delayed), and with event logging off it returns
		// -1.
		assertEquals(2, FlurryAnalytics.logEvent("goal"));
		FlurryAnalytics.setLogEvents(false);
		assertEquals(-1, FlurryAnalytics.logEvent("goal"));
	}

	@Test
	public void timedEventsAndPageViewsAreReportedToUnity() {
		FlurryAnalytics.endTimedEvent("match");
		// Without parameters, ending a timed event tells the FlurryManager object OnEndtimeEvent
		// with the argument end.
		assertEquals(Arrays.asList("FlurryManager", "OnEndtimeEvent", "end"), lastUnityMessage());
		FlurryAnalytics.endTimedEvent("match", params(2));
		assertEquals("OnEvent", lastUnityMessage().get(1));
		// Parameters are sent as key=value pairs joined by '&'; they are compared as a set because
		// HashMap order is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("k0=v0", "k1=v1")), new HashSet<>(Arrays.asList(lastUnityMessage().get(2).split("&"))));
		FlurryAnalytics.endTimedEvent("match", null);
		// A null map falls back to the argument end, but the method is still OnEvent.
		assertEquals(Arrays.asList("FlurryManager", "OnEvent", "end"), lastUnityMessage());
		FlurryAnalytics.onPageView();
		assertEquals(Arrays.asList("FlurryManager", "OnPageView", "end"), lastUnityMessage());
		assertTrue(FlurryAgent.calls.containsAll(Arrays.asList("endTimedEvent: match", "endTimedEvent: match null", "onPageView")));
	}

	@Test
	public void errorsAndSettingsReachFlurry() {
		// Clears setUp's calls so that the list below holds only this test's calls.
		FlurryAgent.calls.clear();
		// The third argument reaches Flurry only as the message of a FlurryPluginException.
		FlurryAnalytics.onError("E1", "crashed", "NullReferenceException");
		FlurryAnalytics.setAge(17);
		FlurryAnalytics.setGender((byte) 1);
		FlurryAnalytics.setUserId("player1");
		FlurryAnalytics.setVersionName("2.0");
		// One bridge call becomes two Flurry calls, and the criteria line shows horizontal then
		// vertical accuracy: ACCURACY_HIGH is 3 and ACCURACY_LOW is 1.
		FlurryAnalytics.setLocation(35.6f, 139.7f, Criteria.ACCURACY_HIGH, Criteria.ACCURACY_LOW);
		FlurryAnalytics.clearLocation();
		FlurryAnalytics.setReportLocation(false);
		FlurryAnalytics.setLogEnabled(false);
		FlurryAnalytics.setLogLevel(3);
		FlurryAnalytics.setPulseEnabled(true);
		FlurryAnalytics.setContinueSessionMillis(5000L);
		FlurryAnalytics.setCaptureUncaughtExceptions(true);
		FlurryAnalytics.addOrigin("unity", "5.6");
		FlurryAnalytics.addOrigin("unity", "5.6", params(1));

		assertEquals(Arrays.asList("onError: E1 crashed jp.co.obraria.unity.flurry.FlurryPluginException: NullReferenceException",
				"setAge: 17", "setGender: 1", "setUserId: player1", "setVersionName: 2.0",
				"setLocation: 35.6 139.7", "setLocationCriteria: 3 1", "clearLocation", "setReportLocation: false",
				"setLogEnabled: false", "setLogLevel: 3", "setPulseEnabled: true", "setContinueSessionMillis: 5000",
				"setCaptureUncaughtExceptions: true", "addOrigin: unity 5.6", "addOrigin: unity 5.6 {k0=v0}"), FlurryAgent.calls);
	}
}
