/*
 * Stores, per room and message, which users have read the message and when, in
 * msg_read_members_room_items. Each row holds a MsgReadMembers user list, flattened to text by
 * encodeUserIdTimestamp and restored by decodeUserIdTimestamp, plus the updateId it was written
 * under. upsert replaces the row for a (roomId, messageId) pair through the unique index, and find
 * loads several messages of one room in a single query. syncAllUpdateId relabels rows from one
 * updateId to another.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DBMsgReadMembersRoomItem {
    private static final String[] ALL_COLUMNS = {
            "_id",
            "roomId",
            "messageId",
            "updateId",
            "userIdTimestamp"
    };

    private DBMsgReadMembersRoomItem() {
    }

    /**
     * Builds a comma-separated run of question marks for an IN clause; for example, 3 gives
     * "?,?,?" and 0 gives an empty string.
     */
    private static String createPlaceHolder(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    static public void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE msg_read_members_room_items(_id             INT PRIMARY KEY," +
                        "roomId          TEXT," +
                        "messageId       TEXT," +
                        "updateId        TEXT," +
                        "userIdTimestamp TEXT)");
        // This unique index on (roomId, messageId) is the conflict that lets upsert's
        // CONFLICT_REPLACE overwrite an existing row instead of adding another.
        db.execSQL("CREATE UNIQUE INDEX msg_read_members_room_items_idx  ON msg_read_members_room_items(roomId, messageId)");
    }

    /**
     * Parses comma-separated "userId:millis" entries; for example, "u1:1000,u2:2500" gives u1 at
     * 1000 ms and u2 at 2500 ms. Entries that do not split into exactly two parts are skipped, so
     * an empty string yields an empty list and a user id containing ':' is dropped. A non-numeric
     * time throws NumberFormatException.
     */
    private static List<Pair<String, Date>> decodeUserIdTimestamp(String s) {
        List<Pair<String, Date>> userIdDates = new ArrayList<>();
        final String[] commaTokens = s.split(",");
        for (String commaToken : commaTokens) {
            final String[] colonTokens = commaToken.split(":");
            if (colonTokens.length != 2) {
                continue;
            }
            long epoch = Long.parseLong(colonTokens[1]);
            Date date = new Date(epoch);
            userIdDates.add(new Pair<>(colonTokens[0], date));
        }
        return userIdDates;
    }

    static public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS msg_read_members_room_items_idx");
        db.execSQL("DROP TABLE IF EXISTS msg_read_members_room_items");
    }

    /**
     * Writes one debug line per stored row of the room, ordered by messageId, showing the raw
     * encoded user list.
     */
    static public void dump(String tag, String prefix,
                            SQLiteDatabase db,
                            String roomId) {
        Cursor cursor = db.query(
                "msg_read_members_room_items", ALL_COLUMNS, "roomId = ?",
                new String[]{roomId},
                null, null, "messageId");
        while (cursor.moveToNext()) {
            String msgId = cursor.getString(2);
            String readUpdateId = cursor.getString(3);
            String userIdTimestamps = cursor.getString(4);
            Log.d(tag, prefix +
                    "msgId=" + msgId + ", " +
                    "updateId=" + readUpdateId + ", " +
                    "userId_timestamps=" + userIdTimestamps);
        }
        cursor.close();
    }

    /**
     * Inverse of decodeUserIdTimestamp: joins each user id to its time in epoch milliseconds with
     * ':' and entries with ','. An empty list gives an empty string.
     */
    private static String encodeUserIdTimestamp(List<Pair<String, Date>> userTimestamps) {
        StringBuilder sb = new StringBuilder();
        for (Pair<String, Date> userTimestamp : userTimestamps) {
            if (sb.length() != 0) {
                sb.append(',');
            }
            sb.append(userTimestamp.first);
            sb.append(':');
            sb.append(userTimestamp.second.getTime());
        }
        return sb.toString();
    }

    /**
     * Returns MsgReadMembers for those ids that have a row, keyed by message id; ids without a row
     * are simply absent from the map.
     */
    static public Map<String, MsgReadMembers> find(
            SQLiteDatabase db,
            String roomId,
            List<String> msgIds) {
        Map<String, MsgReadMembers> map = new HashMap<>();
        // Returning early avoids building an empty IN () clause.
        if (msgIds.size() == 0) {
            return map;
        }
        // Arguments follow placeholder order: the room id first, then one per message id.
        List<String> args = new ArrayList<>();
        args.add(roomId);
        args.addAll(msgIds);
        Cursor cursor = db.query(
                "msg_read_members_room_items", ALL_COLUMNS,
                "roomId = ? and messageId in (" + createPlaceHolder(msgIds.size()) + ")",
                args.toArray(new String[args.size()]),
                null, null, null);
        while (cursor.moveToNext()) {
            String msgId = cursor.getString(2);
            String readUpdateId = cursor.getString(3);
            String userIdTimestamps = cursor.getString(4);
            List<Pair<String, Date>> userIdDates
                    = decodeUserIdTimestamp(userIdTimestamps);
            MsgReadMembers readMembers = new MsgReadMembers();
            readMembers.setMessageId(msgId);
            readMembers.setReadUpdateId(readUpdateId);
            readMembers.setUserIdDates(userIdDates);
            map.put(msgId, readMembers);
        }
        cursor.close();
        return map;
    }

    static public boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "msg_read_members_room_items");
    }

    /**
     * Sets updateId on every row of the room that currently carries targetId; other rows keep
     * their value.
     */
    static public void syncAllUpdateId(
            SQLiteDatabase db,
            String roomId,
            String targetId,
            String updateId) {
        ContentValues values = new ContentValues();
        values.put("updateId", updateId);
        db.update(
                "msg_read_members_room_items",
                values,
                "roomId = ? and updateId = ?",
                new String[] {roomId, targetId});
    }

    /**
     * Replaces any previous row for the same room and message, so the stored user list is exactly
     * the one given, not merged with the old one.
     */
    static public void upsert(
            SQLiteDatabase db,
            String roomId,
            String updateId,
            MsgReadMembers readMembers) {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("messageId", readMembers.getMessageId());
        values.put("updateId", updateId);
        values.put("userIdTimestamp", encodeUserIdTimestamp(readMembers.getUserIdDates()));
        db.insertWithOnConflict(
                "msg_read_members_room_items",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
