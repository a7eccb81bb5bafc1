/*
 * Plays a game through SproChatModule's static methods against a local ChatServer, while a second
 * user on a KONNECT instance of its own answers. Results reach the game as UnityPlayer.messages
 * entries. waitForUnity takes these off one by one by method name, idling the main looper between
 * scans. The static KONNECT instance is cleared first. Then the game logs in, the second user logs
 * in, and the game opens a one-to-one room and sends a text. It waits for the reply, fetches the
 * latest messages and prints the unread count.
 */
package jp.co.obraria.spro.chatmodule;

import android.app.Application;
import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.obbetec.konnect.KONNECT;
import jp.co.obbetec.konnect.Msg;
import jp.co.obbetec.konnect.Room;
import jp.co.obbetec.konnect.RoomInfo;
import jp.co.obbetec.konnect.UserMsg;
import konnectserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Unity's part of a two-user chat: the game calls the bridge's static methods and gets the results
 * through UnitySendMessage (printed by the Unity stand-in); bob chats from another device through
 * the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class SproChatModuleExample {
	/** Lets the chat run until Unity has received a message for this method. */
	private static String waitForUnity(String method) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			// The list is shared with whatever adds to it, so it is scanned under its own lock.
			// Index 1 holds the method name and index 2 the payload.
			synchronized (UnityPlayer.messages) {
				for (String[] message : UnityPlayer.messages) {
					if (message[1].equals(method)) {
						// Removing inside the for-each works only because the method returns at
						// once, before the iterator moves on. Each wait consumes exactly one
						// matching message.
						UnityPlayer.messages.remove(message);
						return message[2];
					}
				}
			}
		}
		throw new IllegalStateException("Unity got no " + method);
	}

	/**
	 * The one-element array lets the anonymous listener hand the joined room id back to the test.
	 */
	private static KONNECT.Listener bobListener(final CountDownLatch loggedIn, final String[] roomOfBob) {
		return new KONNECT.Listener() {
			public void onLoginSuccess(String v, boolean s, boolean r, List<String> b, List<Room> rooms) { loggedIn.countDown(); }
			public void onLoginError() { }
			public void onWrongPassword() { }
			public void onServerMaintenance() { }
			public void onSuspendedByAdmin() { }
			public void onClose() { }
			public void onMsg(Msg msg) { }
			public void onMsgDeleted(UserMsg msg) { }
			public void onMsgModified(UserMsg msg) { }
			public void onMsgRead(UserMsg msg) { }
			public void onJoin(String roomId, String userId, String message) { roomOfBob[0] = roomId; }
			public void onLeave(String roomId, String userId) { }
			public void onRoomInfoUpdated(String roomId, RoomInfo n, RoomInfo o) { }
			public void onRoomReadUpdateIdChanged(String roomId) { }
		};
	}

	@Test
	public void run() throws Exception {
		ChatServer server = new ChatServer(0, true);
		server.start();
		final Application app = RuntimeEnvironment.getApplication();
		// the game starts in a new process, where no KONNECT instance exists yet
		Field instance = KONNECT.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// For a static field the first argument of set is ignored, so it is passed as null.
		instance.set(null, null);

		// what the game does (the replacement's certificate is self-signed, so isTest is false)
		SproChatModule.initialize(app, "127.0.0.1:" + server.getPort(), false);
		SproChatModule.setAccount("uni", "Uni");
		SproChatModule.connect();
		waitForUnity("OnLoginSuccess");
		// bob, on a device of his own
		final String[] roomOfBob = new String[1];
		CountDownLatch bobLoggedIn = new CountDownLatch(1);
		KONNECT.AdvancedOptions options = new KONNECT.AdvancedOptions();
		options.forceCreateNewInstance = true;
		options.verifyCert = false;
		KONNECT bob = KONNECT.initialize(new ContextWrapper(app) {
			@Override
			public File getDatabasePath(String name) {
				return new File(app.getDir("bob", 0), name);
			}
		}, "127.0.0.1:" + server.getPort(), bobListener(bobLoggedIn, roomOfBob), options);
		bob.setAccount("bob", "Bob");
		bob.connect();
		bobLoggedIn.await(10, TimeUnit.SECONDS);

		SproChatModule.create11PrivateRoom("bob", "Uni and Bob");
		// The payload is split on ";" and field 1 is taken, so "a;r1;b" yields "r1".
		String roomId = waitForUnity("Create11PrivateRoomResult").split(";")[1];
		SproChatModule.sendText(roomId, "Kick-off at 3?", "Kick-off at 3?", "Uni", false, false);
		waitForUnity("SetRoomsInfoResult");

		// bob answers
		while (roomOfBob[0] == null) {
			Thread.sleep(20);
		}
		// Sent only after the join callback has stored the room id in roomOfBob, so the reply goes
		// to a room the second user is in.
		bob.sendTextMsg("Yes, see you there", roomId, null, null, "Bob", "Yes, see you there;Bob;User;", null);
		waitForUnity("OnMsg");
		waitForUnity("OnMsg");
		SproChatModule.getLatestMsgs(roomId);
		waitForUnity("GetLatestMsgsResult");
		System.out.println("unread in the room: " + SproChatModule.getUnreadCount(roomId));

		SproChatModule.disconnect();
		bob.disconnect();
		server.stop();
	}
}
