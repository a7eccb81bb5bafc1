/*
 * Runs KONNECT clients against a local ChatServer started on a free port before each test and
 * stopped after it. Every user gets a client of their own whose database sits in a directory named
 * after them, plus a RecordingListener; the tests block on listener.await(prefix), which returns
 * the first recorded event starting with that prefix. The helpers chain these waits: login waits
 * for loginSuccess, room11 for the creator's callback and the partner's join, and send for the
 * sender's callback and the receiver's message, so each step only runs once the one before it has
 * reached both sides.
 */
package jp.co.obbetec.konnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import konnectserver.ChatServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** KONNECT's jobs that talk to the server, against the replacement in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class KONNECTOnlineTest {
	private Application app;
	private ChatServer server;
	private final RecordingListener alice = new RecordingListener();
	private final RecordingListener bob = new RecordingListener();
	private final RecordingListener carol = new RecordingListener();
	/**
	 * Read by create when each client is built, so the gap test sets it before its first login;
	 * every other test leaves gap filling off.
	 */
	private boolean fillGaps;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the server choose a free port, read back through getPort; the second
		// argument turns on TLS when true.
		server = new ChatServer(0, false);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	/** Each user has a database of their own, as on a device of their own. */
	private Context device(final String name) {
		// Overrides only getDatabasePath, so each user name gets its own database file, and
		// calling device with the same name again opens the same file.
		return new ContextWrapper(app) {
			@Override
			public File getDatabasePath(String db) {
				return new File(app.getDir(name, 0), db);
			}
		};
	}

	private KONNECT create(String userId, String password, RecordingListener listener) {
		KONNECT.AdvancedOptions options = new KONNECT.AdvancedOptions();
		options.forceCreateNewInstance = true;
		options.ignoreSystemMsgUserRead = false;
		options.disableFillingAllMsgGapsInRoom = !fillGaps;
		// The address is given only through wsURL; the host argument to initialize is null.
		options.wsURL = "ws://127.0.0.1:" + server.getPort() + "/chat";
		KONNECT konnect = KONNECT.initialize(device(userId), null, listener, options);
		// Passwords follow "pw-" + userId, which the server accepts; the wrong-password test
		// relies on anything else being refused.
		konnect.setAccount(userId, password);
		return konnect;
	}

	private KONNECT login(String userId, RecordingListener listener) throws InterruptedException {
		KONNECT konnect = create(userId, "pw-" + userId, listener);
		konnect.connect();
		listener.await("loginSuccess");
		return konnect;
	}

	private static KONNECT.Callback callback(final RecordingListener events, final String name) {
		return new KONNECT.Callback() {
			public void onSuccess() { events.record(name + ":ok"); }
			public void onError() { events.record(name + ":error"); }
		};
	}

	private static KONNECT.SendCallback sendCallback(final RecordingListener events) {
		return new KONNECT.SendCallback() {
			public void onSuccess(String msgId, int sendTime) { events.record("sent:" + msgId); }
			public void onError(long pendingId) { events.record("sendError:" + pendingId); }
			public void onErrorDueToContainingNGWord(long pendingId) { events.record("ngWord:" + pendingId); }
		};
	}

	private static KONNECT.SetRoomInfoCallback setRoomInfoCallback(final RecordingListener events) {
		return new KONNECT.SetRoomInfoCallback() {
			public void onSuccess() { events.record("info:ok"); }
			public void onError() { events.record("info:error"); }
			public void onErrorDueToContainingNGWord() { events.record("info:ngWord"); }
		};
	}

	private String room11(KONNECT from, RecordingListener fromEvents, String partner, RecordingListener partnerEvents) throws InterruptedException {
		from.create11PrivateRoom("world", partner, null, new KONNECT.Create11PrivateRoomCallback() {
			public void onSuccess(String roomId, boolean partnerOnline) { fromEvents.record("room:" + roomId); }
			public void onError() { fromEvents.record("room:error"); }
		});
		// "room:" is 5 characters, so "room:abc" yields "abc".
		String roomId = fromEvents.await("room:").substring(5);
		partnerEvents.await("join:" + roomId);
		return roomId;
	}

	/**
	 * The text is also the receiver's event key ("msg:" + text), so texts awaited in one test
	 * should differ.
	 */
	private String send(KONNECT from, RecordingListener fromEvents, String roomId, String text, RecordingListener to) throws InterruptedException {
		from.sendTextMsg(text, roomId, null, null, "sender", null, sendCallback(fromEvents));
		// "sent:" is 5 characters; the rest is the message id from onSuccess.
		String msgId = fromEvents.await("sent:").substring(5);
		to.await("msg:" + text);
		return msgId;
	}

	@Test
	public void loginSucceedsOrReportsWhyNot() throws Exception {
		KONNECT first = login("alice", alice);
		first.disconnect();
		// The impostor reports to bob's listener, so its wrongPassword can't be confused with
		// alice's earlier events.
		KONNECT impostor = create("alice", "wrong", bob);
		impostor.connect();
		bob.await("wrongPassword");

		// Carol logs in once before being suspended, so the later refusal is for a known user.
		login("carol", carol).disconnect();
		server.getService().suspendUser("carol");
		create("carol", "pw-carol", carol).connect();
		carol.await("suspendedByAdmin");

		// Maintenance refuses every login from here on, including one with correct credentials.
		server.getService().setMaintenance(true);
		create("alice", "pw-alice", alice).connect();
		alice.await("serverMaintenance");
	}

	/** After a maintenance answer the SDK closes the connection itself; disconnect() meanwhile returns. */
	@Test
	public void disconnectReturnsWhileTheConnectionCloses() throws Exception {
		server.getService().setMaintenance(true);
		// The hang depends on timing, so 200 rounds give disconnect() many chances to overlap the
		// SDK's own close; a round fails if the thread is still alive after 5 s.
		for (int i = 0; i < 200; i++) {
			RecordingListener events = new RecordingListener();
			KONNECT konnect = create("alice", "pw-alice", events);
			konnect.connect();
			events.await("serverMaintenance");
			// Runs on its own thread so a hang shows up as a live thread after join's timeout
			// instead of blocking the test.
			Thread disconnect = new Thread(konnect::disconnect);
			disconnect.start();
			disconnect.join(5000);
			assertFalse("disconnect() hangs at try " + i, disconnect.isAlive());
		}
	}

	@Test
	public void tlsServerIsReachedWithoutCertificateCheck() throws Exception {
		ChatServer secure = new ChatServer(0, true);
		secure.start();
		try {
			KONNECT.AdvancedOptions options = new KONNECT.AdvancedOptions();
			options.forceCreateNewInstance = true;
			options.verifyCert = false;
			// The server is given as host:port with no wsURL, and alice's listener is reused for
			// the user dave.
			KONNECT konnect = KONNECT.initialize(device("dave"), "127.0.0.1:" + secure.getPort(), alice, options);
			konnect.setAccount("dave", "pw");
			konnect.connect();
			alice.await("loginSuccess");
			// A public-file download shows that the HTTP side also works with checking off.
			secure.getService().putPublicFile("docs", "faq.txt", "ask".getBytes());
			ByteArrayOutputStream faq = new ByteArrayOutputStream();
			konnect.getPublicFile("docs", "faq.txt", faq, downloadCallback(alice));
			alice.await("downloaded");
			assertEquals("ask", faq.toString());
			konnect.disconnect();

			// a later client that checks certificates refuses the self-signed one
			options.verifyCert = true;
			KONNECT checking = KONNECT.initialize(device("erin"), "127.0.0.1:" + secure.getPort(), bob, options);
			checking.setAccount("erin", "pw");
			checking.connect();
			// An empty prefix matches the next event of any kind, which must be "close" rather
			// than a login.
			assertEquals("close", bob.await(""));
			checking.disconnect();
		} finally {
			secure.stop();
		}
	}

	@Test
	public void textReachesTheOtherMember() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);

		String msgId = send(a, alice, roomId, "kick-off at 3", bob);

		assertEquals("alice", ((TextMsg) bob.lastMsg).getSenderId());
		// The receiver's unread count is 1, while the sender's own message leaves theirs at 0 and
		// leaves no pending row.
		assertEquals(1, b.getRoomUnreadCount(roomId));
		assertEquals(0, a.getRoomUnreadCount(roomId));
		assertTrue(a.getPendingMsgs(roomId).isEmpty());
		final List<Msg> latest = new ArrayList<>();
		// Limit 10 with a null starting id fetches from the newest, so the message just sent is
		// first.
		b.getLatestMsgs(roomId, 10, null, new KONNECT.GetLatestMsgsCallback() {
			public void onSuccess(List<Msg> msgs) { latest.addAll(msgs); bob.record("latest"); }
			public void onError() { bob.record("latest:error"); }
		});
		assertEquals("latest", bob.await("latest"));
		assertEquals(msgId, latest.get(0).getId());
		// The member list leaves out the user who asks: alice sees only bob.
		assertEquals(Collections.singletonList("bob"), a.getRoomMembers(roomId));
		assertEquals("", a.getRoom(roomId).getDomainId());
	}

	@Test
	public void groupRoomInviteAndLeave() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		KONNECT c = login("carol", carol);
		a.createGroupPrivateRoom("world", Arrays.asList("bob"), null, new KONNECT.CreateGroupPrivateRoomCallback() {
			public void onSuccess(String roomId, List<String> members, List<Boolean> online) { alice.record("room:" + roomId + ":" + members + online); }
			public void onError() { alice.record("room:error"); }
		});
		String created = alice.await("room:");
		// The event ends with the member list and their online flags; bob is logged in, so it is
		// [true].
		assertTrue(created.endsWith(":[bob][true]"));
		// Splitting on ':' takes the second field as the room id, which assumes the id holds no
		// colon.
		String roomId = created.split(":")[1];
		bob.await("join:" + roomId + ":bob");

		a.invite(roomId, new String[] {"carol"}, new KONNECT.InviteCallback() {
			public void onSuccess(String[] members, boolean[] online) { alice.record("invited:" + Arrays.toString(members)); }
			public void onError() { alice.record("invited:error"); }
		});
		assertEquals("invited:[carol]", alice.await("invited:"));
		// Both the existing member and the invitee get the join for carol.
		bob.await("join:" + roomId + ":carol");
		carol.await("join:" + roomId + ":carol");
		// Member order isn't relied on; sorted sorts the list in place and returns it.
		assertEquals(Arrays.asList("alice", "bob"), sorted(c.getRoomMembers(roomId)));

		b.leave(roomId);
		alice.await("leave:" + roomId + ":bob");
		assertEquals(Collections.singletonList("carol"), a.getRoomMembers(roomId));
		// After leaving, bob has no local copy of the room, and alice's member list is left with
		// carol alone.
		assertEquals(null, b.getRoom(roomId));
	}

	private static List<String> sorted(List<String> list) {
		Collections.sort(list);
		return list;
	}

	@Test
	public void readIsReportedWithItsReadMembers() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);
		String msgId = send(a, alice, roomId, "ready?", bob);

		b.read(roomId, callback(bob, "read"));
		bob.await("read:ok");
		alice.await("msgRead:ready?");
		// Both of alice's events are awaited before the query, so the read-members data already
		// includes bob.
		alice.await("readUpdateIdChanged:" + roomId);

		a.getMsgsReadMembersData(roomId, Collections.singletonList(msgId), new KONNECT.RetrieveMsgsReadMembersDataCallback() {
			public void onSuccess(java.util.Map<String, List<android.util.Pair<String, java.util.Date>>> data) {
				alice.record("readers:" + data.get(msgId).get(0).first);
			}
			public void onError() { alice.record("readers:error"); }
		});
		assertEquals("readers:bob", alice.await("readers:"));
	}

	@Test
	public void modifiedAndDeletedMessagesChangeForBoth() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);
		String msgId = send(a, alice, roomId, "meet at 5", bob);

		a.modifyTextMsg(msgId, "meet at 6", null, null, null, new KONNECT.ModifyMsgCallback() {
			public void onSuccess() { alice.record("modified"); }
			public void onError() { alice.record("modified:error"); }
			public void onErrorDueToContainingNGWord() { alice.record("modified:ngWord"); }
		});
		alice.await("modified");
		bob.await("msgModified:meet at 6");
		// Bob's stored copy holds the new text, not just the event.
		assertEquals("meet at 6", ((TextMsg) b.getMsg(roomId, msgId)).getText());

		a.deleteMsg(roomId, msgId, callback(alice, "delete"));
		alice.await("delete:ok");
		bob.await("msgDeleted:");
		assertTrue(((UserMsg) b.getMsg(roomId, msgId)).isDeleted());
	}

	@Test
	public void roomInfoAndPublicRooms() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);

		RoomInfo info = new RoomInfo();
		info.setName("Team");
		a.setRoomInfo(roomId, info, setRoomInfoCallback(alice));
		alice.await("info:ok");
		// The update event carries the room id and the new name, Team.
		assertEquals("roomInfoUpdated:" + roomId + ":Team:null", bob.await("roomInfoUpdated:"));
		assertEquals("Team", b.getRoom(roomId).getRoomInfo().getName());
		b.getRoomsInfo(new String[] {roomId}, new KONNECT.GetRoomsInfoCallback() {
			public void onSuccess(RoomInfo[] infos) { bob.record("infos:" + infos[0].getName()); }
			public void onError() { bob.record("infos:error"); }
		});
		assertEquals("infos:Team", bob.await("infos:"));

		server.getService().createPublicRoom("world", "Lobby");
		// Two "world" rooms and one "other" room are all named Lobby; the search must return only
		// the id of the second "world" room.
		String lobby = server.getService().createPublicRoom("world", "Lobby");
		server.getService().createPublicRoom("other", "Lobby");
		RoomInfo criteria = new RoomInfo();
		criteria.setName("Lobby");
		a.findPublicRooms("world", criteria, null, null, 0, 1, null, new KONNECT.FindPublicRoomsCallback() {
			public void onSuccess(List<String> roomIds) { alice.record("found:" + roomIds); }
			public void onError() { alice.record("found:error"); }
		});
		assertEquals("found:[" + lobby + "]", alice.await("found:"));
		a.subscribePublicRoom(lobby, callback(alice, "subscribe"));
		alice.await("subscribe:ok");
		// A room found through the public search is stored as not private.
		assertFalse(a.getRoom(lobby).isPrivate());
	}

	@Test
	public void accountSettingsPushAndBlocking() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);

		AccountConfig config = new AccountConfig();
		config.setPushBadge(false);
		config.setPushPauseSec(30);
		a.setAccountConfig(config, callback(alice, "config"));
		alice.await("config:ok");
		a.getAccountConfig(new KONNECT.GetAccountConfigCallback() {
			// The three values are run together, so false, 30 and true read "false30true".
			public void onSuccess(AccountConfig c) { alice.record("config:" + c.isPushBadge() + c.getPushPauseSec() + c.isPushEnabled()); }
			public void onError() { alice.record("config:error"); }
		});
		assertEquals("config:false30true", alice.await("config:"));

		a.setPushOption(roomId, Room.PushOption.ONLY_TO_ME, callback(alice, "option"));
		alice.await("option:ok");
		a.getPushOption(new String[] {roomId}, new KONNECT.GetPushOptionCallback() {
			public void onSuccess(Room.PushOption[] options) { alice.record("option:" + options[0]); }
			public void onError() { alice.record("option:error"); }
		});
		assertEquals("option:ONLY_TO_ME", alice.await("option:"));
		a.disablePush(callback(alice, "push"));
		alice.await("push:ok");
		// disablePush is reflected in the local user record.
		assertFalse(a.getMe().isPushEnabled());
		a.registerPushToken("token-123");
		// registerPushToken takes no callback, so the server is polled for up to 200 × 20 ms = 4
		// s.
		for (int i = 0; i < 200 && server.getService().getPushToken("alice") == null; i++) {
			Thread.sleep(20);
		}
		assertEquals("token-123", server.getService().getPushToken("alice"));

		b.blockUser("alice", callback(bob, "block"));
		bob.await("block:ok");
		assertTrue(b.isBlocked("alice"));
		// While blocked the sender still gets a sent callback; only the receiver is kept from the
		// message.
		a.sendTextMsg("spam", roomId, null, null, "Alice", null, sendCallback(alice));
		alice.await("sent:");
		b.unblockUser("alice", callback(bob, "unblock"));
		bob.await("unblock:ok");
		send(a, alice, roomId, "sorry", bob);
		// the message sent while blocked never reached bob
		assertEquals(1, b.getRoomUnreadCount(roomId));
		assertTrue(b.getBlockees().isEmpty());
		// nor counts as unread at the next login
		b.disconnect();
		// The same user name reopens bob's database, and the count is still 1 after the new login.
		assertEquals(1, login("bob", bob).getRoomUnreadCount(roomId));
	}

	@Test
	public void filesAndImagesTravelOverHttp() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);

		// Image and thumbnail are uploaded from streams; the upload callback comes before the
		// message is sent.
		a.sendImageMsg(new ByteArrayInputStream("full image".getBytes()), new ByteArrayInputStream("thumb".getBytes()), "photo", roomId,
				null, null, "Alice", null, new KONNECT.SendImageCallback() {
					public void onSuccess(String msgId, int sendTime) { alice.record("sent:" + msgId); }
					public void onError(long pendingId) { alice.record("sent:error"); }
					public void onErrorDueToContainingNGWord(long pendingId) { alice.record("sent:ngWord"); }
					public void onUploadCancel() { alice.record("upload:cancel"); }
					public void onUploadError() { alice.record("upload:error"); }
					public void onUploadProgress(long transferred) { }
					public void onUploadSuccess(String imageId, String thumbnailId) { alice.record("upload:" + imageId); }
				});
		assertFalse(alice.await("upload:").equals("upload:error"));
		bob.await("msg:photo");
		ImageMsg image = (ImageMsg) bob.lastMsg;
		// The thumbnail is fetched by the id carried in the received message.
		assertEquals("thumb", download(b, image.getThumbnailId()));

		a.setRoomIcon(roomId, new ByteArrayInputStream("icon".getBytes()), new KONNECT.UploadCallback() {
			public void onCancel() { alice.record("icon:cancel"); }
			public void onProgress(long transferred) { }
			public void onSuccess(String result) { alice.record("icon:ok"); }
			public void onError() { alice.record("icon:error"); }
		});
		alice.await("icon:ok");
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		b.getRoomIcon(roomId, null, icon, downloadCallback(bob));
		bob.await("downloaded");
		assertEquals("icon", icon.toString());
		// deleteRoomIcon reports the HTTP status; after 200 a further icon download must fail.
		a.deleteRoomIcon(roomId, new KONNECT.HttpCallback() {
			public void onSuccess(int status, String body) { alice.record("deleted:" + status); }
			public void onError() { alice.record("deleted:error"); }
		});
		assertEquals("deleted:200", alice.await("deleted:"));
		b.getRoomIcon(roomId, null, new ByteArrayOutputStream(), downloadCallback(bob));
		bob.await("download:error");

		server.getService().putPublicFile("pub", "rules.txt", "no fouls".getBytes());
		ByteArrayOutputStream rules = new ByteArrayOutputStream();
		// With null in place of a directory, the file stored under "pub" is still found.
		b.getPublicFile(null, "rules.txt", rules, downloadCallback(bob));
		bob.await("downloaded");
		assertEquals("no fouls", rules.toString());
	}

	private String download(KONNECT konnect, String fileId) throws InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Always records on bob's listener, whichever client is passed, so it is only used with
		// bob's client.
		konnect.download(fileId, out, downloadCallback(bob));
		bob.await("downloaded");
		return out.toString();
	}

	private static KONNECT.DownloadCallback downloadCallback(final RecordingListener events) {
		return new KONNECT.DownloadCallback() {
			public void onProgress(int progress) { }
			public void onSuccess() { events.record("downloaded"); }
			public void onError() { events.record("download:error"); }
		};
	}

	@Test
	public void ngWordsAreRefused() throws Exception {
		KONNECT a = login("alice", alice);
		login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);
		server.getService().setNgWords("cheat");

		a.sendTextMsg("let's cheat", roomId, null, null, "Alice", null, sendCallback(alice));
		// "ngWord:" is 7 characters; the rest is the pending id, whose row stays and is flagged as
		// holding a refused word.
		long pendingId = Long.parseLong(alice.await("ngWord:").substring(7));
		assertTrue(a.getPendingMsg(pendingId).containsNGWord());
		RoomInfo info = new RoomInfo();
		info.setDesc("cheat codes");
		a.setRoomInfo(roomId, info, setRoomInfoCallback(alice));
		assertEquals("info:ngWord", alice.await("info:"));
	}

	@Test
	public void offlineQueuesAreSentAtTheNextLogin() throws Exception {
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);
		send(a, alice, roomId, "are you there?", bob);
		// No callback is given; bob's join event supplies the new room's id.
		a.createGroupPrivateRoom("world", Arrays.asList("bob"), null, null);
		String other = bob.await("join:").split(":")[1];

		b.disconnect();
		// Waits for the close so that the read and the leave take the offline path and are queued.
		bob.await("close");
		b.read(roomId, callback(bob, "read"));
		// The offline read fails at once but is queued; after reconnecting, alice's msgRead event
		// shows it was sent.
		bob.await("read:error");
		b.leave(other);
		b.connect();
		bob.await("loginSuccess");

		alice.await("msgRead:are you there?");
		// The queued leave was applied at login, so only the first room remains.
		assertEquals(Collections.singletonList(roomId), idsOf(b.getAllRooms()));
		// Opens bob's database through the same device name to check that both offline queues were
		// emptied after sending.
		DB helper = new DB(device("bob"), false);
		List<String> queued = new ArrayList<>();
		DBOfflineUnsubscribe.getAll(helper.getReadableDatabase(), queued);
		assertTrue(queued.isEmpty());
		assertTrue(DBOfflineReadMsg.getAllRoomsAndMsgs(helper.getReadableDatabase()).isEmpty());
	}

	/** Past the 20 messages that the login hands over, a gap holds only a deleted message. */
	@Test
	public void gapOfDeletedMessagesIsFilledAtTheNextLogin() throws Exception {
		fillGaps = true;
		KONNECT a = login("alice", alice);
		KONNECT b = login("bob", bob);
		String roomId = room11(a, alice, "bob", bob);
		String msgId = send(a, alice, roomId, "see you", bob);
		b.disconnect();
		bob.await("close");

		a.deleteMsg(roomId, msgId, callback(alice, "delete"));
		alice.await("delete:ok");
		// Each send is awaited so the 19 texts reach the server one by one after the deletion.
		for (int i = 0; i < 19; i++) {
			a.sendTextMsg("news " + i, roomId, null, null, "Alice", null, sendCallback(alice));
			alice.await("sent:");
		}
		b.connect();
		bob.await("loginSuccess");
		// Bob's copy must be deleted after the reconnect, although bob was offline when the
		// deletion was made.
		assertTrue(((UserMsg) b.getMsg(roomId, msgId)).isDeleted());
	}

	private static List<String> idsOf(List<Room> rooms) {
		List<String> ids = new ArrayList<>();
		for (Room room : rooms) {
			ids.add(room.getId());
		}
		return ids;
	}
}
