/*
 * Stores which users have read which messages of a room, keyed by a read update id that the room
 * and each message's entry both carry. findReadMembers looks up readers by message ids. update
 * writes a room's new readers under a new id inside one transaction.
 */
package jp.co.obbetec.konnect;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

/**
 * Read members kept per room: the room's current readUpdateId (DBMsgReadMembersRoom) and, per
 * message, its readers with the readUpdateId they were fetched under (DBMsgReadMembersRoomItem). A
 * message's readers are current while both ids are equal.
 */
class DBMsgReadMembers {
    private DBMsgReadMembers() {
    }

    /**
     * Returns "" when the room has none yet.
     */
    static String getRoomReadUpdateId(SQLiteDatabase db, String roomId) {
        return DBMsgReadMembersRoom.get(db, roomId);
    }

    static Map<String, MsgReadMembers> findReadMembers(SQLiteDatabase db, String roomId, List<String> msgIds) {
        return DBMsgReadMembersRoomItem.find(db, roomId, msgIds);
    }

    /**
     * Moves the room to readUpdateId and stores the given messages' readers under it. When the
     * change is known to touch only these messages (keepOthersCurrent), the messages that were
     * current stay current; otherwise they become stale and are fetched again when asked for.
     */
    static void update(SQLiteDatabase db, String roomId, String readUpdateId, List<MsgReadMembers> msgReadMembers, boolean keepOthersCurrent) {
        // If any step throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every write.
        db.beginTransaction();
        try {
            if (keepOthersCurrent) {
                // The room's old id is read here, before the room row below is overwritten. In the
                // other order, the old and the new id passed here would already be the same.
                DBMsgReadMembersRoomItem.syncAllUpdateId(db, roomId, getRoomReadUpdateId(db, roomId), readUpdateId);
            }
            DBMsgReadMembersRoom.upsert(db, roomId, readUpdateId);
            for (MsgReadMembers members : msgReadMembers) {
                DBMsgReadMembersRoomItem.upsert(db, roomId, readUpdateId, members);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
