/*
 * End-to-end tests of the static SproChatModule bridge against a ChatServer started in this JVM
 * for each test. Each result the bridge gives Unity lands in UnityPlayer.messages, which unity()
 * polls while idling the main looper. bob is a second KONNECT client with his own database folder,
 * and his events are awaited through a RecordingListener. Tests call login first, then bob(), then
 * roomWithBob() or make a room of their own, because room calls need both users connected. setUp
 * resets static state by reflection, and tearDown disconnects the module before stopping the
 * server.
 */
package jp.co.obraria.spro.chatmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.obbetec.konnect.RecordingListener;
import konnectserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/** The bridge as Unity drives it, against the chat server replacement; bob chats through the SDK itself. */
@RunWith(RobolectricTestRunner.class)
public class SproChatModuleTest {
	private Application app;
	private ChatServer server;
	/**
	 * Indices of UnityPlayer.messages that unity() has already returned, so repeated messages with
	 * the same method are taken one by one in arrival order; this works only because setUp empties
	 * messages and each test gets a new instance.
	 */
	private final java.util.Set<Integer> taken = new java.util.HashSet<>();
	/**
	 * bob's SDK events; as used here, await returns the first recorded event that begins with the
	 * given text.
	 */
	private final RecordingListener bob = new RecordingListener();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 here, read back through getPort, so every login targets whichever port this
		// server actually got.
		server = new ChatServer(0, true);
		server.start();
		UnityPlayer.messages.clear();
		// a new process: no KONNECT yet, and no certificate check turned off yet
		Field instance = KONNECT.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Statics survive between tests in one JVM; without this reset, initialize could hand back
		// the previous test's instance, still bound to a stopped server.
		instance.set(null, null);
		Field trustManagers = Class.forName("jp.co.obbetec.konnect.WebSocketClient").getDeclaredField("trustManagers");
		trustManagers.setAccessible(true);
		trustManagers.set(null, null);
	}

	@After
	public void tearDown() throws Exception {
		// The module is static, so its connection is ended here whatever the test left open.
		SproChatModule.disconnect();
		server.stop();
	}

	/** The first message to Unity for this method not taken yet; fails after 10 s. */
	private String unity(String method) throws InterruptedException {
		// Polls for up to 10 s and idles the main looper each round so that callbacks posted there
		// reach UnityPlayer; the 20 ms sleep gives network threads time to deliver.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < UnityPlayer.messages.size(); i++) {
				// Element 1 of a message is the Unity method and element 2 is its single string
				// argument, which is what the method returns.
				if (!taken.contains(i) && UnityPlayer.messages.get(i)[1].equals(method)) {
					taken.add(i);
					return UnityPlayer.messages.get(i)[2];
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Unity got no " + method);
	}

	private void login(boolean isTest) throws InterruptedException {
		// Only the certificate test passes true, and it does so with the JVM trust store pointed
		// at the server's certificate.
		SproChatModule.initialize(app, "127.0.0.1:" + server.getPort(), isTest);
		SproChatModule.setAccount("uni", "Uni");
		SproChatModule.connect();
		// The OnLoginSuccess argument starts with the version the replacement server reports,
		// followed by ';'.
		assertTrue(unity("OnLoginSuccess").startsWith("1.0.0-replacement;"));
	}

	/** bob on a device of his own, through the SDK. */
	private KONNECT bob() throws InterruptedException {
		KONNECT.AdvancedOptions options = new KONNECT.AdvancedOptions();
		// forceCreateNewInstance gives bob a KONNECT of his own rather than the instance
		// SproChatModule holds.
		options.forceCreateNewInstance = true;
		options.verifyCert = false;
		options.ignoreSystemMsgUserRead = false;
		// getDatabasePath is overridden so bob's databases sit in a separate bob folder and never
		// share files with uni's in the same application.
		KONNECT konnect = KONNECT.initialize(new ContextWrapper(app) {
			@Override
			public File getDatabasePath(String name) {
				return new File(app.getDir("bob", 0), name);
			}
		}, "127.0.0.1:" + server.getPort(), bob, options);
		konnect.setAccount("bob", "Bob");
		konnect.connect();
		// Blocks until bob is logged in, so rooms created afterwards reach him.
		bob.await("loginSuccess");
		return konnect;
	}

	private String roomWithBob() throws InterruptedException {
		SproChatModule.create11PrivateRoom("bob", "Uni and Bob");
		// The argument is "Success;" followed by the room id, and substring strips that prefix.
		String roomId = unity("Create11PrivateRoomResult").substring("Success;".length());
		// Waiting for bob's join event makes sure his client knows the room before anything is
		// sent to it.
		bob.await("join:" + roomId);
		return roomId;
	}

	/**
	 * Each send outcome is recorded as text starting with "sent:", so await("sent:").substring(5)
	 * yields the message id.
	 */
	private static KONNECT.SendCallback sent(final RecordingListener events) {
		return new KONNECT.SendCallback() {
			public void onSuccess(String msgId, int time) { events.record("sent:" + msgId); }
			public void onError(long pendingId) { events.record("sent:error"); }
			public void onErrorDueToContainingNGWord(long pendingId) { events.record("sent:ngWord"); }
		};
	}

	@Test
	public void loginWrongPasswordClosedContractCloseAndVersion() throws Exception {
		login(false);
		SproChatModule.disconnect();
		assertEquals("OnClose", unity("OnClose"));
		// Logging in as uni under a name other than the first login's is answered with
		// OnWrongPassword by this server.
		SproChatModule.setAccount("uni", "Someone else");
		SproChatModule.connect();
		unity("OnWrongPassword");
		// the chat module's accounts have the tenant id ""
		server.getService().closeContract("");
		SproChatModule.setAccount("uni", "Uni");
		SproChatModule.connect();
		// After the contract is closed, login fails through OnCommon with OnLoginError as the
		// argument.
		assertEquals("OnLoginError", unity("OnCommon"));
		assertEquals(KONNECT.getVersion(), SproChatModule.getVersion());
	}

	/** Robolectric's Conscrypt keeps a trust store of its own; the JDK's TLS reads the JVM's setting. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void verifiedCertificateIsTrustedThroughTheTrustStore() throws Exception {
		// Points the JVM's default TLS trust store at the server's PKCS12 certificate; the finally
		// clears these JVM-wide properties for later tests.
		System.setProperty("javax.net.ssl.trustStore", ChatServer.certificate().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", ChatServer.KEY_STORE_PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			login(true);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
		}
	}

	@Test
	public void oneToOneRoomIsMadeWithThePartner() throws Exception {
		login(false);
		bob();
		String roomId = roomWithBob();

		SproChatModule.getMembersInRoom(roomId);
		// Only the partner is listed, not uni.
		assertEquals("Success;bob", unity("GetMembersInRoomResult"));
		SproChatModule.getRoomsInfo("");
		// An empty room id is answered with Error.
		assertEquals("Error", unity("GetRoomsInfoResult"));
		SproChatModule.getRoomsInfo(roomId);
		// The argument after "Success;" is the room's creation time in seconds, so it must be
		// within 60 s of now.
		long created = Long.parseLong(unity("GetRoomsInfoResult").substring("Success;".length()));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - created) < 60);

		SproChatModule.logOut();
		// After logOut the same query still succeeds but lists no members.
		SproChatModule.getMembersInRoom(roomId);
		assertEquals("Success", unity("GetMembersInRoomResult"));
	}

	@Test
	public void groupRoomInviteAndLeave() throws Exception {
		login(false);
		KONNECT b = bob();
		SproChatModule.createGroupPrivateRoom("Team", "bob");
		String roomId = unity("CreateGroupPrivateRoomResult").substring("Success;".length());
		bob.await("join:" + roomId + ":bob");

		SproChatModule.invite(roomId, "carol");
		assertEquals("Success;carol", unity("InviteResult"));
		bob.await("join:" + roomId + ":carol");
		SproChatModule.invite(roomId, "carol");
		// Inviting a member already in the room gives Error.
		assertEquals("Error", unity("InviteResult"));

		b.leave(roomId);
		// OnLeave carries "roomId;userId", both for bob leaving through the SDK and for uni
		// leaving through the bridge.
		assertEquals(roomId + ";bob", unity("OnLeave"));
		SproChatModule.leave(roomId);
		assertEquals(roomId + ";uni", unity("OnLeave"));
	}

	@Test
	public void sentTextReachesBothAndBecomesTheRoomExtra() throws Exception {
		login(false);
		KONNECT b = bob();
		String roomId = roomWithBob();

		SproChatModule.sendText(roomId, "Hello", "hello there", "Uni", false, false);
		// Field 2 of SendTextResult reappears in GetRoomsInfoAll and GetLatestMsgs, so it is read
		// here instead of being written into the expected text.
		String[] result = unity("SendTextResult").split(";");
		assertEquals("Success", result[0]);
		assertEquals("Success", unity("SetRoomsInfoResult"));
		assertEquals("msg:Hello", bob.await("msg:"));
		assertEquals("Hello;" + roomId + ";uni", unity("OnMsg"));
		assertEquals("OnRoomInfoUpdate", unity("OnCommon"));
		// Room ids joined by '/' are answered with values joined by '/' in the same order.
		SproChatModule.getRoomsInfoAll(roomId + "/" + roomId);
		assertEquals("Success;" + result[2] + "/" + result[2], unity("GetRoomsInfoAllResult"));

		SproChatModule.getLatestMsgs(roomId);
		assertEquals("Success;Hello;uni;" + result[2] + ";hello there;Uni;User;", unity("GetLatestMsgsResult"));

		b.sendTextMsg("Hi", roomId, null, null, "Bob", "hi;Bob;User;", sent(bob));
		assertEquals("Hi;" + roomId + ";bob", unity("OnMsg"));
		// bob's message leaves 1 unread for uni, and clearing the count brings it to 0.
		assertEquals(1, SproChatModule.getUnreadCount(roomId));
		SproChatModule.clearUnreadCountForRoom(roomId);
		assertEquals("Success", unity("ClearUnreadCountForRoomResult"));
		assertEquals(0, SproChatModule.getUnreadCount(roomId));
	}

	@Test
	public void leaveFlaggedMessageGoesToOnLeaveMsgOnly() throws Exception {
		login(false);
		bob();
		String roomId = roomWithBob();

		SproChatModule.sendText(roomId, "Bye", "bye", "Uni", true, true);
		// With both flags true the message arrives only as OnLeaveMsg: the next unity("OnMsg")
		// returns Back, so Bye was never taken as OnMsg.
		assertEquals("Bye;" + roomId + ";uni", unity("OnLeaveMsg"));
		SproChatModule.sendText(roomId, "Back", "back", "Uni", false, false);
		assertEquals("Back;" + roomId + ";uni", unity("OnMsg"));
	}

	@Test
	public void readModifiedAndDeletedMessagesAreForwarded() throws Exception {
		login(false);
		KONNECT b = bob();
		String roomId = roomWithBob();
		b.sendTextMsg("first", roomId, null, null, "Bob", "first;Bob;User;", sent(bob));
		String first = bob.await("sent:").substring(5);
		b.sendTextMsg("second", roomId, null, null, "Bob", "second;Bob;User;", sent(bob));
		String second = bob.await("sent:").substring(5);
		// Takes bob's two OnMsg messages, so uni has both before reading the room and no stray
		// OnMsg is left for later reads.
		unity("OnMsg");
		unity("OnMsg");

		SproChatModule.readMsgsInRoom(roomId);
		bob.await("msgRead:first");

		b.modifyTextMsg(first, "first, edited", null, null, "first;Bob;User;", null);
		// OnMsgModified carries the new text, and OnMsgDeleted carries the deleted message's text.
		assertEquals("first, edited", unity("OnMsgModified"));
		b.deleteMsg(roomId, second, null);
		assertEquals("second", unity("OnMsgDeleted"));
	}
}
