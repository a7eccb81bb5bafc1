/*
 * Tests the ZendeskBridge singleton, which is got from an activity and driven through its __
 * methods. setUp imitates a new process: it clears the bridge's static instance, the stored
 * identity, the custom fields and the Unity messages, then builds a game activity and a bridge on
 * it. Initialization is checked through what reaches Unity, screens through the next activity the
 * game starts, and identities and custom fields through the Zendesk storage and config singletons.
 */
package jp.co.obraria.unity.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.network.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.storage.SdkStorage;
import com.zendesk.sdk.support.SupportActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZendeskBridgeTest {
	private Activity game;
	private ZendeskBridge bridge;

	@Before
	public void setUp() throws Exception {
		// a new process: no bridge, no stored identity
		Field instance = ZendeskBridge.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		SdkStorage.INSTANCE.identity().storeIdentity(null);
		ZendeskConfig.INSTANCE.setCustomFields(null);
		UnityPlayer.messages.clear();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		bridge = ZendeskBridge.getInstance(game);
	}

	private String nextStarted() {
		// Pops the next intent started from the game activity, so each call checks exactly one
		// screen launch and shows it came from the activity the bridge was made with.
		return shadowOf(game).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void initializeAnswersUnityOnce() {
		// A second getInstance, even with another activity, returns the first bridge.
		assertSame(bridge, ZendeskBridge.getInstance(Robolectric.buildActivity(Activity.class).setup().get()));
		bridge.__initialize("app", "client", "http://not-secure.example");
		// A non-https URL is answered with OnError and leaves the bridge uninitialised.
		assertEquals("OnError", UnityPlayer.messages.get(0)[1]);
		assertFalse(bridge.__isInitialized());

		bridge.__initialize("app", "client", "https://help.example");
		// Success sends OnSuccess to the ZendeskBridge object with the app id as argument.
		assertEquals(Arrays.asList("ZendeskBridge", "OnSuccess", "app"), Arrays.asList(UnityPlayer.messages.get(1)));
		assertTrue(bridge.__isInitialized());
		bridge.__initialize("app", "client", "https://help.example");
		// Once initialised, a further call sends nothing to Unity.
		assertEquals(2, UnityPlayer.messages.size());
	}

	@Test
	public void screensOpenWithTheContactConfiguration() {
		bridge.__openHelpCenter("Help", "from the title screen", new String[] {"faq"});
		assertEquals(SupportActivity.class.getName(), nextStarted());
		// Opening the help center also sets the web-view resource option and stores the title as
		// the contact request subject.
		assertTrue(ZendeskConfig.INSTANCE.getSdkOptions().overrideResourceLoadingInWebview());
		assertEquals("Help", ZendeskConfig.INSTANCE.getContactConfiguration().getRequestSubject());

		bridge.__openTicketList();
		assertEquals(RequestActivity.class.getName(), nextStarted());

		bridge.__openTicketRequest("Bug", "level 3", new String[] {"bug", "android"});
		assertEquals(ContactZendeskActivity.class.getName(), nextStarted());
		BaseZendeskFeedbackConfiguration contact = ZendeskConfig.INSTANCE.getContactConfiguration();
		assertEquals("Bug", contact.getRequestSubject());
		assertEquals("level 3", contact.getAdditionalInfo());
		// Tags keep the order of the given array.
		assertEquals(Arrays.asList("bug", "android"), contact.getTags());

		bridge.__setDebuggable(true);
		assertTrue(Logger.isLoggable());
		bridge.__setDebuggable(false);
		assertFalse(Logger.isLoggable());
	}

	@Test
	public void identityIsBuiltOnceAndCustomFieldsOnlyWhenBothArraysMatch() {
		bridge.__updateUserIdentityWithTicketField("a@example.com", "Alice", "push-1", new long[] {1L}, new String[] {"x", "y"});
		// One id against two values leaves custom fields unset, but the identity is still built.
		assertNull(ZendeskConfig.INSTANCE.getCustomFields());
		AnonymousIdentity identity = SdkStorage.INSTANCE.identity().anonymiseIdentity();
		assertEquals("Alice", identity.getName());
		assertEquals("a@example.com", identity.getEmail());
		// The third argument becomes the external id.
		assertEquals("push-1", identity.getExternalId());

		// the stored identity is applied again, whatever is given
		bridge.__updateUserIdentity("b@example.com", "Bob", "push-2");
		// The same stored object remains, so nothing new was built from Bob's details.
		assertSame(identity, SdkStorage.INSTANCE.identity().getIdentity());

		// Clearing the stored identity lets the next call build a new one.
		SdkStorage.INSTANCE.identity().storeIdentity(null);
		bridge.__updateUserIdentityWithTicketField("b@example.com", "Bob", "push-2", new long[] {7L, 8L}, new String[] {"gold", "pc"});
		// With equal lengths, ids and values are paired by index: entry 1 is id 8 with value pc.
		assertEquals(Long.valueOf(8L), ZendeskConfig.INSTANCE.getCustomFields().get(1).getId());
		assertEquals("pc", ZendeskConfig.INSTANCE.getCustomFields().get(1).getValue());
		assertEquals("Bob", SdkStorage.INSTANCE.identity().anonymiseIdentity().getName());
	}
}
