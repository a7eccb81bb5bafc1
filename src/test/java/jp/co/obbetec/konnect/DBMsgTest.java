/*
 * Tests the Msg factory and the DBMsg cache against a fresh writable database opened in setUp for
 * each test. Ids come from Util.createMongoDbIdFromUnixTime(1500000000 + second), so a larger
 * second gives a later id, and Msg derives a message's date from its id. The msg helper fixes
 * room, sender and recipients and varies only the system code, type, body and origin message id.
 */
package jp.co.obbetec.konnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

import junit.framework.AssertionFailedError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message rules the chat jobs rest on: which class a message becomes, and the local cache. */
@RunWith(RobolectricTestRunner.class)
public class DBMsgTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = new DB(RuntimeEnvironment.getApplication(), false).getWritableDatabase();
	}

	private static String id(int second) {
		return Util.createMongoDbIdFromUnixTime(1500000000 + second);
	}

	private static Msg msg(int second, int system, String type, String body, String originMsg) {
		return Msg.createMsg(id(second), "room1", "bob", body, type, "data", new String[] {"alice"}, null, system, 0, originMsg, 0, null);
	}

	@Test
	public void createMsgChoosesBySystemThenByType() {
		// An unknown type such as "other" falls back to TextMsg, the same as "text".
		List<Class<?>> byType = Arrays.<Class<?>>asList(StampMsg.class, ImageMsg.class, UrlMsg.class, FileMsg.class, TextMsg.class, TextMsg.class);
		List<String> types = Arrays.asList("stamp", "image", "url", "file", "text", "other");
		for (int i = 0; i < types.size(); i++) {
			assertEquals(byType.get(i), msg(0, 0, types.get(i), "b", null).getClass());
		}
		List<Class<?>> bySystem = Arrays.<Class<?>>asList(JoinedMsg.class, LeftMsg.class, ReadMsg.class, DeletedMsg.class, ModifiedMsg.class);
		// System codes 1 to 5 decide the class even though the type is "image": the system code is
		// checked before the type.
		for (int system = 1; system <= 5; system++) {
			assertEquals(bySystem.get(system - 1), msg(0, system, "image", "b", "x").getClass());
		}
		// System code 6 has no class; createMsg must fail with junit.framework's
		// AssertionFailedError rather than return anything.
		try {
			msg(0, 6, "text", "b", null);
			fail();
		} catch (AssertionFailedError expected) {
		}
		// Second 0 gives Unix time 1500000000 s, which is 1500000000000 ms.
		assertEquals(1500000000000L, msg(0, 0, "text", "b", null).getDate());
	}

	@Test
	public void deletionAndModificationApplyInEitherOrder() {
		// The deletion (system 4, origin id(1)) is stored after its target, while the modification
		// (system 5, origin id(3)) is stored before its target, so both arrival orders are
		// covered.
		DBMsg.insert(db, msg(1, 0, "text", "first", null));
		DBMsg.insert(db, msg(2, 4, null, null, id(1)));
		DBMsg.insert(db, msg(4, 5, null, "edited", id(3)));
		DBMsg.insert(db, msg(3, 0, "text", "second", null));

		UserMsg deleted = (UserMsg) DBMsg.find(db, "room1", id(1));
		assertTrue(deleted.isDeleted());
		// deletedAt is the date of the deleting message id(2), which is 1500000002000 ms.
		assertEquals(Msg.getDateFromId(id(2)), deleted.getDeletedAt());
		UserMsg modified = (UserMsg) DBMsg.find(db, "room1", id(3));
		assertFalse(modified.isDeleted());
		assertEquals("edited", modified.getBody());
		assertEquals(Msg.getDateFromId(id(4)), modified.getModifiedAt());
		// The latest readable message is id(3): the deleted id(1) and the system messages don't
		// count.
		assertEquals(id(3), DBMsg.getLatestReadableMsgOfRoom(db, "room1").getId());
	}

	@Test
	public void latestMessagesPageBackwardsAndFlagAPossibleGap() {
		DBSubscribedRoom.createPrivateRoom(db, "room1", true, false, "w", "", Arrays.asList("bob"), Arrays.asList(false));
		for (int second = 1; second <= 5; second++) {
			DBMsg.insert(db, msg(second, 0, "text", "m" + second, null));
		}
		DBMsg.setMayBeGap(db);

		// A null starting id with a limit of 2 gives the newest two, newest first.
		LatestMsgsOfRoom newest = DBMsg.getLatestMsgsOfRoom(db, "room1", null, 2);
		assertEquals(Arrays.asList(id(5), id(4)), Arrays.asList(newest.getMsgs().get(0).getId(), newest.getMsgs().get(1).getId()));
		assertTrue(newest.containsMayBeGap());
		// Paging back from id(4) with a limit of 10 finds only ids 3, 2 and 1; the gap flag shows
		// up only on the page that holds the newest messages.
		LatestMsgsOfRoom older = DBMsg.getLatestMsgsOfRoom(db, "room1", id(4), 10);
		assertEquals(3, older.getMsgs().size());
		assertEquals(id(3), older.getMsgs().get(0).getId());
		assertFalse(older.containsMayBeGap());
		assertTrue(DBMsg.roomHasMayBeGapMsg(db, "room1"));

		// the server's copy of the newest message clears the flag
		DBMsg.insert(db, msg(5, 0, "text", "m5", null));
		assertFalse(DBMsg.roomHasMayBeGapMsg(db, "room1"));
	}
}
