/*
 * Starts a local ChatServer and logs two users in through separate KONNECT instances. The first
 * user creates a one-to-one private room with the second, sends a text, and the second user's
 * unread count is printed. Every listener and callback pushes a line prefixed with the user's name
 * into one queue. waitFor drains that queue while idling Robolectric's main looper, so callbacks
 * posted there get delivered, and each step waits for the previous step's line before going on.
 */
package jp.co.obbetec.konnect;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import konnectserver.ChatServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Two users of the SDK chatting through the server replacement, as a library's caller does it. */
@RunWith(RobolectricTestRunner.class)
public class KONNECTExample {
	/**
	 * Shared by both users' listeners and by the callbacks. Lines that don't match the current
	 * waitFor prefix are printed and dropped, so the waits must be made in the order their lines
	 * arrive.
	 */
	private final BlockingQueue<String> log = new LinkedBlockingQueue<>();

	/** Prints what arrives until a line starts with prefix. */
	private String waitFor(String prefix) throws InterruptedException {
		// Gives up after 10000 ms. Polling 20 ms per turn keeps the loop from spinning while the
		// looper is still idled often.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper();
			String line = log.poll(20, TimeUnit.MILLISECONDS);
			if (line != null) {
				System.out.println(line);
				if (line.startsWith(prefix)) {
					return line;
				}
			}
		}
		throw new IllegalStateException("nothing like " + prefix);
	}

	/**
	 * Records only logins, login errors, wrong passwords, text messages and room joins; every
	 * other event is ignored.
	 */
	private KONNECT.Listener listener(final String user) {
		return new KONNECT.Listener() {
			public void onLoginSuccess(String version, boolean send, boolean receive, List<String> blockees, List<Room> rooms) {
				log.add(user + " logged in (server " + version + ")");
			}
			public void onLoginError() { log.add(user + " login error"); }
			public void onWrongPassword() { log.add(user + " wrong password"); }
			public void onServerMaintenance() { }
			public void onSuspendedByAdmin() { }
			public void onClose() { }
			public void onMsg(Msg msg) {
				if (msg instanceof TextMsg) {
					log.add(user + " received \"" + ((TextMsg) msg).getText() + "\" from " + ((TextMsg) msg).getSenderId());
				}
			}
			public void onMsgDeleted(UserMsg msg) { }
			public void onMsgModified(UserMsg msg) { }
			public void onMsgRead(UserMsg msg) { }
			public void onJoin(String roomId, String userId, String message) { log.add(user + " joined room " + roomId); }
			public void onLeave(String roomId, String userId) { }
			public void onRoomInfoUpdated(String roomId, RoomInfo newInfo, RoomInfo oldInfo) { }
			public void onRoomReadUpdateIdChanged(String roomId) { }
		};
	}

	private KONNECT start(final Application app, final String user, int port) throws InterruptedException {
		KONNECT.AdvancedOptions options = new KONNECT.AdvancedOptions();
		// The two users share one process, so each initialize call must build an instance of its
		// own.
		options.forceCreateNewInstance = true;
		// the replacement's certificate is self-signed
		options.verifyCert = false;
		// each user keeps a database of their own, as on a device of their own
		Context device = new ContextWrapper(app) {
			@Override
			public File getDatabasePath(String name) {
				// Mode 0 is MODE_PRIVATE. For the user "alice" the database lands in the app's
				// "alice" directory, apart from the other user's.
				return new File(app.getDir(user, 0), name);
			}
		};
		KONNECT konnect = KONNECT.initialize(device, "127.0.0.1:" + port, listener(user), options);
		// The password is derived from the name, so "bob" gets "bob-password".
		konnect.setAccount(user, user + "-password");
		konnect.connect();
		waitFor(user + " logged in");
		return konnect;
	}

	@Test
	public void run() throws Exception {
		// Port 0 lets the server pick a free port, which getPort then reports.
		ChatServer server = new ChatServer(0, true);
		server.start();
		System.out.println("chat server on wss://127.0.0.1:" + server.getPort() + "/chat");
		Application app = RuntimeEnvironment.getApplication();
		KONNECT alice = start(app, "alice", server.getPort());
		KONNECT bob = start(app, "bob", server.getPort());

		alice.create11PrivateRoom("football", "bob", null, new KONNECT.Create11PrivateRoomCallback() {
			public void onSuccess(String roomId, boolean bobOnline) { log.add("alice created room " + roomId); }
			public void onError() { log.add("alice could not create the room"); }
		});
		// Strips the fixed prefix, so "alice created room r1" yields "r1".
		String roomId = waitFor("alice created room").substring("alice created room ".length());
		// Waiting for the join keeps the message from being sent before the second user is in the
		// room.
		waitFor("bob joined");

		alice.sendTextMsg("Match at 3 pm?", roomId, null, null, "Alice", null, new KONNECT.SendCallback() {
			public void onSuccess(String msgId, int time) { log.add("alice sent message " + msgId); }
			public void onError(long pendingId) { log.add("alice's message is pending as " + pendingId); }
			public void onErrorDueToContainingNGWord(long pendingId) { }
		});
		waitFor("bob received");
		System.out.println("bob's unread count: " + bob.getRoomUnreadCount(roomId));

		alice.disconnect();
		bob.disconnect();
		server.stop();
	}
}
