/*
 * Stores chat messages in the SQLite table msgs and turns rows back into Msg objects. insert
 * writes a message and then reconciles it with system messages that delete or modify a user
 * message. A user message picks up the newest such system message already stored, while an
 * arriving system message rewrites the user message it points to, so the final row does not depend
 * on which arrives first. Queries page a room newest first by id. read() depends on ALL_COLUMNS
 * listing columns in exactly the order it consumes them.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBMsg {
    /**
     * Projection used by every full-row query. read() takes values by position, so adding,
     * removing or reordering an entry here must be matched there. The order differs from
     * createTable's column order, which is harmless because queries name their columns.
     */
    private static final String[] ALL_COLUMNS = {
        "id",
        "roomId",
        "userId",
        "body",
        "type",
        "data",
        "toUsers",
        "reMsg",
        "system",
        "read",
        "originMsg",
        "readCount",
        "mayBeGap",
        "extra",
        "deleted",
        "deletedAt",
        "modified",
        "modifiedAt",
        "readNotified",
    };

    private DBMsg() {
    }

    /**
     * Applies a deletion or modification carried by a system message to the user message named in
     * its originMsg. The row is only touched when that target exists with system equal to
     * SYSTEM_MSG_NONE. A system message stored before its target therefore changes nothing here,
     * and findAndApplySystemMsg catches up when the target is inserted later.
     */
    private static void applySystemMsg(
            SQLiteDatabase db,
            SystemMsg systemMsg) {
        String originMsg = systemMsg.getOriginMsg();
        Cursor cursor = db.query(
                "msgs",
                new String[] {"userId"},
                "id=? AND system=?",
                new String[] {originMsg, String.valueOf(Msg.SYSTEM_MSG_NONE)},
                null,
                null,
                null,
                "1");
        if (!cursor.moveToFirst()) {
            cursor.close();
        } else {
            cursor.close();
            // Only DeletedMsg and ModifiedMsg change the row. Any other SystemMsg, such as a
            // ReadMsg passed in by insert, falls through both branches and writes nothing.
            if (systemMsg instanceof DeletedMsg) {
                ContentValues values = new ContentValues();
                values.put("deleted", true);
                // The deletion time is derived by Msg.getDateFromId from the system message's own
                // id rather than from the device clock.
                values.put("deletedAt", Msg.getDateFromId(systemMsg.getId()));
                db.update("msgs", values, "id=?", new String[]{systemMsg.getOriginMsg()});
            } else if (systemMsg instanceof ModifiedMsg) {
                ContentValues values = new ContentValues();
                values.put("body", systemMsg.getBody());
                values.put("data", systemMsg.getData());
                // toUsers is stored as one comma-joined string, and read() splits it back with the
                // same separator.
                values.put("toUsers", Util.join(systemMsg.getToUsers(), ","));
                values.put("reMsg", systemMsg.getReMsg());
                values.put("extra", systemMsg.getExtra());
                values.put("modified", true);
                values.put("modifiedAt", Msg.getDateFromId(systemMsg.getId()));
                db.update("msgs", values, "id=?", new String[]{systemMsg.getOriginMsg()});
            }
        }
    }

    /**
     * Each index backs queries below: (roomId, id) serves paging and latest-message lookups,
     * (roomId, system, readNotified, userId) serves the read-notification filters, originMsg
     * serves finding system messages that point at a user message, and (roomId, mayBeGap) serves
     * roomHasMayBeGapMsg.
     */
    static public void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE       TABLE msgs(" +
                        "id           TEXT PRIMARY KEY," +
                        "roomId       TEXT," +
                        "userId       TEXT," +
                        "body         TEXT," +
                        "type         TEXT," +
                        "data         TEXT," +
                        "system       INTEGER," +
                        "mayBeGap     INTEGER," +
                        "toUsers      TEXT," +
                        "reMsg        TEXT," +
                        "read         INTEGER," +
                        "originMsg    TEXT," +
                        "readCount    INTEGER," +
                        "readNotified INTEGER," +
                        "extra        TEXT," +
                        "deleted      INTEGER," +
                        "deletedAt    LONG," +
                        "modified     INTEGER," +
                        "modifiedAt   LONG)");
        db.execSQL("CREATE INDEX msgs_roomId_idx  ON msgs(roomId, id)");
        db.execSQL("CREATE INDEX msgs_roomId_idx2 ON msgs(roomId, system, readNotified, userId)");
        db.execSQL("CREATE INDEX msgs_roomId_idx3 ON msgs(originMsg)");
        db.execSQL("CREATE INDEX msgs_roomId_idx4 ON msgs(roomId, mayBeGap)");
    }

    /**
     * Removes every row of the room, system messages included, regardless of age.
     */
    static public void deleteAllMsgsOfRoom(SQLiteDatabase db, String roomId) {
        db.delete("msgs", "roomId = ?", new String[] {roomId});
    }

    /**
     * Indexes are dropped before the table, and IF EXISTS lets this run even when createTable
     * never ran.
     */
    static public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx");
        db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx2");
        db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx3");
        db.execSQL("DROP INDEX IF EXISTS msgs_roomId_idx4");
        db.execSQL("DROP TABLE IF EXISTS msgs");
    }

    /**
     * Deletes messages older than secondsAgo by comparing ids as text against an id built from the
     * cutoff Unix time, which relies on ids sorting by creation time. Example: now 1,000,000 s and
     * secondsAgo 86,400 give a cutoff of 913,600, and every id below the id made from that time is
     * removed.
     */
    static public void expire(SQLiteDatabase db, int secondsAgo) {
        long now = System.currentTimeMillis() / 1000;
        int epochTime = (int) now - secondsAgo;
        db.delete("msgs", "id < ?", new String[] {Util.createMongoDbIdFromUnixTime(epochTime)});
    }

    /**
     * Returns the message only if it is stored under the given room, and null otherwise. The
     * finally block closes the cursor even if read() throws.
     */
    static public Msg find(
            SQLiteDatabase db,
            String roomId,
            String msgId) {
        Cursor cursor = db.query("msgs", ALL_COLUMNS, "roomId = ? AND id = ?",
                new String[]{roomId, msgId}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return read(cursor, null);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Brings a freshly inserted user message up to date with system messages stored before it,
     * updating both the object and its row. A deletion wins, because modifications are only
     * consulted when no deletion exists. In each case only the newest system message (highest id)
     * is used.
     */
    private static void findAndApplySystemMsg(SQLiteDatabase db, UserMsg userMsg) {
        String userMsgId = userMsg.getId();
        Cursor cursor = db.query(
                "msgs", new String[] {"id"}, "originMsg=? AND system=?",
                new String[] {userMsgId, String.valueOf(Msg.SYSTEM_MSG_DELETED)},
                null, null, "id desc", "1");
        if (cursor.moveToFirst()) {
            String dateId = cursor.getString(0);
            long deletedAt = Msg.getDateFromId(dateId);
            userMsg.setDeleted(true);
            userMsg.setDeletedAt(deletedAt);

            ContentValues values = new ContentValues();
            values.put("deleted", true);
            values.put("deletedAt", deletedAt);
            db.update("msgs", values, "id=?", new String[] {userMsg.getId()});
            cursor.close();
        } else {
            cursor.close();
            String originMsgId = userMsg.getId();
            String[] columns = new String[]{
                    "body", "data", "toUsers", "reMsg", "extra", "id"
            };
            cursor = db.query("msgs", columns, "originMsg=? AND system=?",
                            new String[]{originMsgId,
                                    String.valueOf(Msg.SYSTEM_MSG_MODIFIED)},
                            null,
                            null,
                            "id desc",
                            "1");
            if (cursor.moveToFirst()) {
                String body = cursor.getString(0);
                String data = cursor.getString(1);
                String toUsers = cursor.getString(2);
                String reMsg = cursor.getString(3);
                String extra = cursor.getString(4);
                long modifiedAt = Msg.getDateFromId(cursor.getString(5));
                userMsg.setBody(body);
                userMsg.setData(data);
                // The row keeps the raw comma string while the object receives it split.
                userMsg.setToUsers(Util.split(toUsers, ","));
                userMsg.setReMsg(reMsg);
                userMsg.setExtra(extra);
                userMsg.setModified(true);
                userMsg.setModifiedAt(modifiedAt);

                ContentValues values = new ContentValues();
                values.put("body", body);
                values.put("data", data);
                values.put("toUsers", toUsers);
                values.put("reMsg", reMsg);
                values.put("extra", extra);
                values.put("modified", true);
                values.put("modifiedAt", modifiedAt);
                db.update("msgs", values, "id=?", new String[]{userMsg.getId()});
            }
            cursor.close();
        }
    }

    /**
     * Lists ids of messages with system 0 in the room that are not yet readNotified and were
     * written by someone other than msgReadUserId. A null user yields an empty list without
     * querying. setReadNotified flips the flag for one such id.
     */
    static public List<String> findReadUnnotified(SQLiteDatabase db,
                                                  String roomId,
                                                  String msgReadUserId) {
        List<String> ids = new ArrayList<>();
        if (msgReadUserId != null) {
            Cursor cursor = db.query("msgs", new String[] {"id"},
                    "roomId = ? and system = ? and readNotified = ? and userId <> ?",
                    new String[] {
                            roomId, "0", "0", msgReadUserId},
                    null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Highest id in the room, system messages included, or null when the room has no rows.
     */
    static public String getLatestMsgIdOfRoom(SQLiteDatabase db, String roomId) {
        String msgId = null;
        Cursor cursor = db.query(
                "msgs", new String[] {"id"}, "roomId = ?",
                new String[] {roomId}, null, null, "id DESC", "1");
        if (cursor.moveToFirst()) {
            msgId = cursor.getString(0);
        }
        cursor.close();
        return msgId;
    }

    /**
     * Returns one page of a room, newest first. With fromMsgId null the page starts at the newest
     * message; otherwise it holds only ids strictly below fromMsgId, so passing the oldest id of
     * the previous page continues backward without repeats. Example: limit 20 and fromMsgId X
     * return up to 20 rows with the highest ids below X.
     */
    static public LatestMsgsOfRoom getLatestMsgsOfRoom(SQLiteDatabase db,
                                                       String roomId,
                                                       String fromMsgId,
                                                       int limit) {
        Cursor cursor;
        if (fromMsgId == null) {
            cursor = db.query("msgs", ALL_COLUMNS, "roomId = ?",
                    new String[]{roomId}, null, null, "id DESC", "" + limit);
        } else {
            cursor = db.query(
                    "msgs",
                    ALL_COLUMNS,
                    "roomId = ? AND id < ?",
                    new String[] {roomId, fromMsgId},
                    null,
                    null,
                    "id DESC",
                    "" + limit);
        }
        List<Msg> msgs = new ArrayList<>();
        // Becomes true when any row in this page carries the mayBeGap flag set by setMayBeGap.
        boolean foundMayBeGapMsg = false;
        while (cursor.moveToNext()) {
            // A fresh one-element array per row serves as read()'s output parameter for the flag,
            // which Msg itself does not carry.
            boolean[] mayBeGap = new boolean[1];
            Msg msg = read(cursor, mayBeGap);
            msgs.add(msg);
            if (mayBeGap[0]) {
                foundMayBeGapMsg = true;
            }
        }
        cursor.close();
        return new LatestMsgsOfRoom(msgs, foundMayBeGapMsg);
    }

    /**
     * Newest message that is a plain user message or a user added or removed notice and is not
     * marked deleted, or null if there is none.
     */
    static public Msg getLatestReadableMsgOfRoom(SQLiteDatabase db, String roomId) {
        Msg latest = null;
        Cursor cursor = db.query("msgs",
                ALL_COLUMNS,
                "roomId=? AND system IN (?,?,?) AND deleted = 0",
                new String[] {
                        roomId,
                        String.valueOf(Msg.SYSTEM_MSG_NONE),
                        String.valueOf(Msg.SYSTEM_MSG_USER_ADDED),
                        String.valueOf(Msg.SYSTEM_MSG_USER_REMOVED)
                },
                null,
                null,
                "id desc",
                "1");
        if (cursor.moveToFirst()) {
            latest = read(cursor, null);
        }
        cursor.close();
        return latest;
    }

    /**
     * Returns the stored readCount, or 0 when the message is not stored. insert always writes
     * readCount 0, including when it replaces an existing row.
     */
    static public int getReadCount(SQLiteDatabase db, String msgId) {
        int read = 0;
        Cursor cursor = db.query(
                "msgs",
                new String[] {"readCount"},
                "id=?",
                new String[] {msgId},
                null,
                null,
                null);
        if (cursor.moveToFirst()) {
            read = cursor.getInt(0);
        }
        cursor.close();
        return read;
    }

    /**
     * id is the primary key, so at most one row comes back; the result is null when the message is
     * not stored.
     */
    static public String getRoomId(SQLiteDatabase db, String msgId) {
        String roomId = null;
        Cursor cursor = db.query("msgs", new String[] {"roomId"}, "id = ?",
                new String[] {msgId}, null, null, null);
        while (cursor.moveToNext()) {
            roomId = cursor.getString(0);
        }
        cursor.close();
        return roomId;
    }

    /**
     * Inserts in list order and counts only UserMsg entries that were not stored before. Replaced
     * rows and system messages are not counted.
     */
    static public int insert(SQLiteDatabase db, List<Msg> msgs) {
        int numberOfNewUserMsgs = 0;
        for (Msg msg : msgs) {
            boolean isMsgNew = DBMsg.insert(db, msg);
            if (isMsgNew && msg instanceof UserMsg) {
                numberOfNewUserMsgs++;
            }
        }
        return numberOfNewUserMsgs;
    }

    /**
     * Writes the message as a full row, replacing any row with the same room and id, then
     * reconciles it with related system messages. Derived columns are reset: mayBeGap false,
     * readCount 0, not deleted and not modified. readNotified is carried over only from an
     * existing UserMsg row. Returns true when the message was not stored before.
     */
    static public boolean insert(SQLiteDatabase db, Msg msg) {
        ContentValues values = new ContentValues();
        values.put("id", msg.getId());
        values.put("roomId", msg.getRoomId());
        values.put("userId", msg.getUserId());
        values.put("body", msg.getBody());
        values.put("type", msg.getType());
        values.put("data", msg.getData());
        values.put("toUsers", Util.join(msg.getToUsers(), ","));
        values.put("reMsg", msg.getReMsg());
        values.put("system", msg.getSystem());
        values.put("read", msg.getRead());
        values.put("originMsg", msg.getOriginMsg());
        values.put("mayBeGap", false);
        values.put("readCount", 0);
        values.put("readNotified", false);
        values.put("extra", msg.getExtra());
        values.put("deleted", 0);
        values.put("deletedAt", (long) 0);
        values.put("modified", 0);
        values.put("modifiedAt", (long) 0);

        // Looked up before writing so readNotified can be preserved and the return value can
        // report newness.
        Msg oldMsg = DBMsg.find(db, msg.getRoomId(), msg.getId());
        if (oldMsg != null) {
            if (oldMsg instanceof UserMsg) {
                values.put("readNotified", ((UserMsg) oldMsg).isReadNotified());
            }

            // CONFLICT_REPLACE swaps the whole row, which is why every column is set above.
            db.insertWithOnConflict("msgs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            db.insert("msgs", null, values);
        }

        // Runs after the write: findAndApplySystemMsg updates the row just stored, and a stored
        // system message is what a later user-message insert will find.
        if (msg instanceof UserMsg) {
            UserMsg userMsg = (UserMsg) msg;
            findAndApplySystemMsg(db, userMsg);
        } else if (msg instanceof ReadMsg ||
                msg instanceof DeletedMsg ||
                msg instanceof ModifiedMsg) {
            applySystemMsg(db, (SystemMsg) msg);
        }

        return oldMsg == null;
    }

    static public boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "msgs");
    }

    /**
     * Builds a Msg from the cursor's current row, reading columns by position in ALL_COLUMNS
     * order. mayBeGapOut may be null; when given, its first element receives the row's mayBeGap
     * flag. Deletion, modification and readNotified state are applied only when Msg.createMsg
     * returns a UserMsg.
     */
    private static Msg read(Cursor cursor, boolean[] mayBeGapOut) {
        int i = 0;
        String id = cursor.getString(i++);
        String roomId = cursor.getString(i++);
        String userId = cursor.getString(i++);
        String body = cursor.getString(i++);
        String type = cursor.getString(i++);
        String data = cursor.getString(i++);
        String toUsers = cursor.getString(i++);
        String reMsg = cursor.getString(i++);
        int system = cursor.getInt(i++);
        int read = cursor.getInt(i++);
        String originMsg = cursor.getString(i++);
        int readCount = cursor.getInt(i++);
        // mayBeGap and readNotified count as set only when exactly 1, while deleted and modified
        // accept any positive value.
        boolean mayBeGap = cursor.getInt(i++) == 1;
        String extra = cursor.getString(i++);
        boolean deleted = cursor.getInt(i++) > 0;
        long deletedAt = cursor.getLong(i++);
        boolean modified = cursor.getInt(i++) > 0;
        long modifiedAt = cursor.getLong(i++);
        boolean readNotified = cursor.getInt(i++) == 1;

        if (mayBeGapOut != null)
            mayBeGapOut[0] = mayBeGap;
        Msg msg = Msg.createMsg(
                id,
                roomId,
                userId,
                body,
                type,
                data,
                Util.split(toUsers, ","),
                reMsg,
                system,
                read,
                originMsg,
                readCount,
                extra);

        if (msg instanceof UserMsg) {
            UserMsg userMsg = (UserMsg) msg;
            userMsg.setDeleted(deleted);
            userMsg.setDeletedAt(deletedAt);
            userMsg.setModified(modified);
            userMsg.setModifiedAt(modifiedAt);
            userMsg.setReadNotified(readNotified);
        }
        return msg;
    }

    /**
     * True when any row of the room is still flagged mayBeGap.
     */
    static public boolean roomHasMayBeGapMsg(SQLiteDatabase db, String roomId) {
        Cursor cursor = db.query("msgs", new String[] {"roomId"}, "roomId = ? AND mayBeGap = 1",
                new String[] {roomId}, null, null, null);
        boolean exists = false;
        if (cursor != null) {
            exists = cursor.moveToNext();
            cursor.close();
        }
        return exists;
    }

    /**
     * Flags only the newest message (highest id) of each room listed by DBSubscribedRoom as
     * mayBeGap; rooms with no stored messages are unaffected. Because insert resets mayBeGap to
     * false, re-inserting that message clears the flag.
     */
    static public void setMayBeGap(SQLiteDatabase db) {
        List<String> roomIds = DBSubscribedRoom.getAllIds(db);
        ContentValues values = new ContentValues();
        for (String rid : roomIds) {
            // The same ContentValues is reused for every room, and only the room argument changes.
            values.put("mayBeGap", true);
            db.update("msgs", values,
                    "id IN (" +
                        "SELECT id FROM msgs WHERE roomId = ? " +
                            "ORDER BY id DESC LIMIT 1)",
                    new String[] {rid});
        }
    }

    /**
     * Marks one message with system SYSTEM_MSG_NONE, written by someone other than userId, as
     * readNotified. Returns true only when the row was unnotified before, so a repeat call, the
     * user's own message or an unknown id returns false.
     */
    static public boolean setReadNotified(SQLiteDatabase db, String msgId, String userId) {
        ContentValues values = new ContentValues();
        values.put("readNotified", true);
        int updated = db.update(
                "msgs", values,
                "id = ? AND system = ? AND readNotified = ? AND userId <> ?",
                new String[] {msgId, String.valueOf(Msg.SYSTEM_MSG_NONE), "0", userId});
        return updated > 0;
    }
}
