/*
 * Gets the ZendeskBridge for the game's activity and initialises it with an app id, a client id
 * and a help-desk URL. It sets the player's identity and opens a ticket request with a subject, a
 * text and tags. The screen that opens shows up as the next activity the game started.
 */
package jp.co.obraria.unity.zendesk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Unity's part: the game sets up the help desk, names the player and opens the contact screen. */
@RunWith(RobolectricTestRunner.class)
public class ZendeskBridgeExample {
	@Test
	public void run() {
		Activity game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		ZendeskBridge bridge = ZendeskBridge.getInstance(game);
		bridge.__initialize("example-app-id", "example-client-id", "https://help.example.com");
		System.out.println("initialized: " + bridge.__isInitialized());
		bridge.__updateUserIdentity("player@example.com", "Player One", "push-token");
		bridge.__openTicketRequest("Cannot clear stage 3", "version 2.0", new String[] {"stage", "android"});
		// getNextStartedActivity gives null if nothing was started, which would end the run here.
		System.out.println("screen opened: " + shadowOf(game).getNextStartedActivity().getComponent().getShortClassName());
	}
}
