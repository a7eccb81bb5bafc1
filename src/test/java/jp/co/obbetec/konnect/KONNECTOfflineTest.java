/*
 * Drives KONNECT while no server can be reached. Each test builds a KONNECT signed in as alice and
 * opens the same database through DB to seed or read tables directly. Callbacks append
 * "name:outcome" strings to results, so assertions check both which callbacks ran and in what
 * order. The tests cover encrypted account storage, pending messages and their retries, room
 * actions queued for the next login, logout, and the read-members cache.
 */
package jp.co.obbetec.konnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** KONNECT as an app uses it while no server can be reached. */
@RunWith(RobolectricTestRunner.class)
public class KONNECTOfflineTest {
	private Application app;
	private RecordingListener listener;
	private KONNECT konnect;
	private SQLiteDatabase db;
	private final List<String> results = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		listener = new RecordingListener();
		KONNECT.AdvancedOptions options = new KONNECT.AdvancedOptions();
		options.forceCreateNewInstance = true;
		konnect = KONNECT.initialize(app, "127.0.0.1:9", listener, options);
		konnect.setAccount("alice", "secret");
		// Same database that konnect writes to: the user row written by setAccount is read back
		// through this handle.
		db = new DB(app, false).getWritableDatabase();
	}

	private KONNECT.SendPendingMsgCallback sendCallback() {
		return new KONNECT.SendPendingMsgCallback() {
			public void onSuccess(String msgId, int sendTime) { results.add("success:" + msgId); }
			public void onError(long pendingId) { results.add("error:" + pendingId); }
			public void onErrorDueToContainingNGWord(long pendingId) { results.add("ngWord:" + pendingId); }
			public void onErrorDueToPendingMsgNotFound(long pendingId) { results.add("notFound:" + pendingId); }
		};
	}

	private KONNECT.Callback callback(final String name) {
		return new KONNECT.Callback() {
			public void onSuccess() { results.add(name + ":success"); }
			public void onError() { results.add(name + ":error"); }
		};
	}

	@Test
	public void accountIsStoredWithItsPasswordEncrypted() {
		// The three-argument form adds a tenant and replaces the alice account from setUp.
		konnect.setAccount("bob", "p@ss", "tenant1");

		User me = konnect.getMe();
		assertEquals("bob", me.getId());
		assertEquals("tenant1", me.getTenantId());
		// getPassword returns the plain password, while the stored column must not contain it.
		assertEquals("p@ss", me.getPassword());
		Cursor cursor = db.rawQuery("SELECT password FROM user", null);
		assertTrue(cursor.moveToFirst());
		String stored = cursor.getString(0);
		cursor.close();
		assertFalse(stored.contains("p@ss"));
	}

	@Test
	public void messageSentOfflineStaysPendingUntilDeleted() {
		// Only the text send gets a callback; the other four pass null callbacks and just leave
		// pending rows.
		konnect.sendTextMsg("hello", "room1", new String[] {"bob", "carol"}, null, "Alice", "x", sendCallback());
		konnect.sendImageMsg("img1", "thumb1", "look", "room1", null, null, "Alice", null, null);
		konnect.sendStampMsg("stamp7", null, "room1", null, null, "Alice", null, null);
		konnect.sendUrlMsg("https://example.com/", "see", "room1", null, null, "Alice", null, null);
		konnect.sendFileMsg("file3", "rules.pdf", "read", "room1", null, null, "Alice", null, null);

		List<UserMsg> pending = konnect.getPendingMsgs("room1");
		assertEquals(5, pending.size());
		long textId = pending.get(0).getPendingId();
		// The text's onError must have run by the time the sends return, and it reports the same
		// pending id that the list shows.
		assertEquals(Collections.singletonList("error:" + textId), results);
		TextMsg text = (TextMsg) pending.get(0);
		assertEquals("hello", text.getText());
		assertEquals("alice", text.getSenderId());
		assertArrayEquals(new String[] {"bob", "carol"}, text.getToUsers());
		// After the failed attempt the message is no longer marked as sending.
		assertFalse(text.isSending());
		assertEquals("thumb1", ((ImageMsg) pending.get(1)).getThumbnailId());
		assertEquals("stamp7", ((StampMsg) pending.get(2)).getCode());
		assertEquals("https://example.com/", ((UrlMsg) pending.get(3)).getUrl());
		assertEquals("rules.pdf", ((FileMsg) pending.get(4)).getFilename());

		// An offline retry fails again and keeps the row; after the delete, the retry reports
		// notFound instead.
		konnect.sendPendingMsg(textId, "Alice", sendCallback());
		konnect.deletePendingMsg(textId);
		konnect.sendPendingMsg(textId, "Alice", sendCallback());
		assertEquals(Arrays.asList("error:" + textId, "error:" + textId, "notFound:" + textId), results);
		assertEquals(4, konnect.getPendingMsgs("room1").size());
	}

	@Test
	public void leaveAndClearUnreadCountAreQueuedForTheNextLogin() throws Exception {
		DBSubscribedRoom.createPrivateRoom(db, "room1", true, false, "world", "", Arrays.asList("bob"), Arrays.asList(true));
		DBSubscribedRoom.incUnreadCount(db, "room1");
		String msgId = Util.createMongoDbIdFromUnixTime(1500000000);
		DBMsg.insert(db, Msg.createMsg(msgId, "room1", "bob", "hi", "text", null, null, null, 0, 0, null, 0, null));
		assertEquals(1, konnect.getRoomUnreadCount("room1"));

		// Offline, clearing sets the local count to 0 at once, reports an error, and queues the
		// room with its latest message id for the next login.
		konnect.clearUnreadCount("room1", callback("clear"));
		// room2 was never created, but the leave is still queued and the listener still gets a
		// leave event naming alice.
		konnect.leave("room2");

		assertEquals(0, konnect.getRoomUnreadCount("room1"));
		assertEquals(Collections.singletonList("clear:error"), results);
		List<String> rooms = new ArrayList<>();
		List<String> msgs = new ArrayList<>();
		DBOfflineClearUnreadCount.getAll(db, rooms, msgs);
		assertEquals(Collections.singletonList("room1"), rooms);
		assertEquals(Collections.singletonList(msgId), msgs);
		// rooms is reused; the expected [room2] means getAll leaves none of the earlier entries in
		// the list.
		DBOfflineUnsubscribe.getAll(db, rooms);
		assertEquals(Collections.singletonList("room2"), rooms);
		assertEquals("leave:room2:alice", listener.await("leave"));
	}

	@Test
	public void logoutClearsEverything() {
		konnect.sendTextMsg("hello", "room1", null, null, "Alice", null, sendCallback());
		DBSubscribedRoom.createPrivateRoom(db, "room1", true, false, "world", "", Arrays.asList("bob"), Arrays.asList(true));

		// Logout must drop the account, the pending messages, the rooms and their members.
		konnect.logout();

		assertNull(konnect.getMe());
		assertTrue(konnect.getPendingMsgs("room1").isEmpty());
		assertTrue(konnect.getAllRooms().isEmpty());
		assertTrue(konnect.getRoomMembers("room1").isEmpty());
	}

	@Test
	public void readMembersAreServedFromTheCacheWhileCurrent() {
		MsgReadMembers m1 = new MsgReadMembers();
		m1.setMessageId("m1");
		m1.setUserIdDates(new ArrayList<>(Collections.singletonList(new Pair<>("bob", new Date(1000)))));
		// m1 is cached under update u1, with bob's read at Date(1000).
		DBMsgReadMembers.update(db, "room1", "u1", Collections.singletonList(m1), false);
		MsgReadMembers m2 = new MsgReadMembers();
		m2.setMessageId("m2");
		m2.setUserIdDates(new ArrayList<Pair<String, Date>>());
		// a change of one message keeps the others current
		DBMsgReadMembers.update(db, "room1", "u2", Collections.singletonList(m2), true);
		// After u2, m1 carries u2 even though only m2 changed.
		assertEquals("u2", DBMsgReadMembers.findReadMembers(db, "room1", Arrays.asList("m1")).get("m1").getReadUpdateId());
		// a new readUpdateId alone leaves them stale
		DBMsgReadMembers.update(db, "room1", "u3", Collections.<MsgReadMembers>emptyList(), false);
		// m1 still carries u2, now older than the room's u3.
		assertEquals("u2", DBMsgReadMembers.findReadMembers(db, "room1", Arrays.asList("m1")).get("m1").getReadUpdateId());

		final List<Map<String, List<Pair<String, Date>>>> got = new ArrayList<>();
		// m3 was never cached, so it comes back as an empty list.
		konnect.getMsgsReadMembersData("room1", Arrays.asList("m1", "m3"), new KONNECT.RetrieveMsgsReadMembersDataCallback() {
			public void onSuccess(Map<String, List<Pair<String, Date>>> data) { got.add(data); }
			public void onError() { }
		});
		// the server can't be asked, so the stale cache is what comes back
		assertEquals("bob", got.get(0).get("m1").get(0).first);
		assertTrue(got.get(0).get("m3").isEmpty());
	}
}
