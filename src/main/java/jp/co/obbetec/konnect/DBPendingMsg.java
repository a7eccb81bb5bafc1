/*
 * Stores outgoing messages that wait to be sent in the pendingMsgs table and turns rows back into
 * UserMsg objects. insert returns the row id, which is the pending id that get, delete and
 * setContainsNGWord take; getAllOfRoom and deleteAllOfRoom work by room through the roomId index.
 * Each read rebuilds the message through Msg.createMsg, then copies the NG-word flag, the pending
 * id and the current SendingMsgs state onto it.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBPendingMsg {
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "pendingMsgs");
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE pendingMsgs(");
        // INTEGER PRIMARY KEY makes id the SQLite rowid, so SQLite assigns it on insert.
        sql.append("id          INTEGER PRIMARY KEY,");
        sql.append("roomId      TEXT,");
        sql.append("body        TEXT,");
        sql.append("type        TEXT,");
        sql.append("data        TEXT,");
        sql.append("toUsers     TEXT,");
        sql.append("reMsg       TEXT,");
        sql.append("senderId    TEXT,");
        sql.append("extra       TEXT,");
        // insert leaves this column unset, so new rows start at 0 until setContainsNGWord marks
        // them.
        sql.append("containsNGWord INTEGER DEFAULT 0");
        sql.append(")");
        db.execSQL(sql.toString());
        db.execSQL("CREATE INDEX pendingMsgs_roomId_idx ON pendingMsgs(roomId)");
    }

    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS on both statements lets this run even when the table was never created.
        db.execSQL("DROP INDEX IF EXISTS pendingMsgs_roomId_idx");
        final String sql = "DROP TABLE IF EXISTS pendingMsgs";
        db.execSQL(sql);
    }

    /**
     * Returns the message whose id equals pendingId, or null when no row matches.
     */
    public static UserMsg get(SQLiteDatabase db, Long pendingId) {

        String roomId = null;
        String body = null;
        String type = null;
        String data = null;
        String toUserIds = null;
        String reMsgId = null;
        String senderId = null;
        String extra = null;
        boolean containsNGWord = false;

        String selection = "id = ?";

        Cursor cursor = db.query("pendingMsgs",
                new String[]{"roomId", "body", "type", "data", "toUsers", "reMsg", "senderId", "extra", "containsNGWord"},
                selection, new String[]{"" + pendingId}, null, null, null);
        while (cursor.moveToNext()) {
            roomId = cursor.getString(0);
            body = cursor.getString(1);
            type = cursor.isNull(2) ? null : cursor.getString(2);
            data = cursor.isNull(3) ? null : cursor.getString(3);
            toUserIds = cursor.isNull(4) ? null : cursor.getString(4);
            reMsgId = cursor.isNull(5) ? null : cursor.getString(5);
            senderId = cursor.isNull(6) ? null : cursor.getString(6);
            extra = cursor.isNull(7) ? null : cursor.getString(7);
            containsNGWord = cursor.getInt(8) > 0;

            // The message is built with a null message id and zero for the numeric arguments.
            // toUsers is stored as one comma-joined string and is split back into an array here.
            final UserMsg userMsg = (UserMsg) Msg.createMsg(null, roomId, senderId, body, type, data, Util.split(toUserIds, ","), reMsgId, 0, 0, null, 0, extra);
            userMsg.setContainsNGWord(containsNGWord);
            userMsg.setPendingId(pendingId);
            // Sending state comes from SendingMsgs, not from the table, so it reflects what is in
            // flight at read time.
            userMsg.setSending(SendingMsgs.isSending(userMsg.getPendingId()));

            // id is unique, so the first row is the only one. The cursor is closed here because
            // the method returns from inside the loop.
            cursor.close();
            return userMsg;
        }
        cursor.close();

        return null;
    }

    // ルームの送信待ちメッセージを id の昇順で返す
    public static List<UserMsg> getAllOfRoom(SQLiteDatabase db, String targetRoomId) {
        // roomId is not read from the row; the requested room id is reused for every message. An
        // unknown room gives an empty list.
        List<UserMsg> userMsgs = new ArrayList<>();

        long id;
        String roomId;
        String body;
        String type;
        String data;
        String toUserIds;
        String reMsgId;
        String senderId;
        String extra;
        boolean containsNGWord;

        String selection = "roomId = ?";

        Cursor cursor = db.query("pendingMsgs",
                new String[]{"id", "body", "type", "data", "toUsers", "reMsg", "senderId", "extra", "containsNGWord"},
                selection, new String[]{targetRoomId}, null, null, "id ASC");
        while (cursor.moveToNext()) {
            id = cursor.getLong(0);
            roomId = targetRoomId;
            body = cursor.getString(1);
            type = cursor.isNull(2) ? null : cursor.getString(2);
            data = cursor.isNull(3) ? null : cursor.getString(3);
            toUserIds = cursor.isNull(4) ? null : cursor.getString(4);
            reMsgId = cursor.isNull(5) ? null : cursor.getString(5);
            senderId = cursor.isNull(6) ? null : cursor.getString(6);
            extra = cursor.isNull(7) ? null : cursor.getString(7);
            containsNGWord = cursor.getInt(8) > 0;

            final UserMsg userMsg = (UserMsg) Msg.createMsg(null, roomId, senderId, body, type, data, Util.split(toUserIds, ","), reMsgId, 0, 0, null, 0, extra);
            userMsg.setContainsNGWord(containsNGWord);
            userMsg.setPendingId(id);
            userMsg.setSending(SendingMsgs.isSending(userMsg.getPendingId()));
            userMsgs.add(userMsg);
        }
        cursor.close();

        return userMsgs;
    }

    public static long insert(SQLiteDatabase db, String roomId, String body, String type, String data,
                              String[] toUsers, String reMsg, String senderId, String extra) {
        ContentValues cv = new ContentValues();
        cv.put("roomId", roomId);
        cv.put("body", body);
        cv.put("type", type);
        cv.put("data", data);
        // The array is stored as one comma-joined string, which get and getAllOfRoom split again
        // on commas.
        cv.put("toUsers", Util.join(toUsers, ","));
        cv.put("reMsg", reMsg);
        cv.put("senderId", senderId);
        cv.put("extra", extra);
        // Returns the id that SQLite assigned, or -1 if the insert fails. Callers use this value
        // as the pending id.
        return db.insert("pendingMsgs", null, cv);
    }

    public static void delete(SQLiteDatabase db, long pendingId) {
        db.delete("pendingMsgs", "id = ?", new String[]{"" + pendingId});
    }

    public static void deleteAllOfRoom(SQLiteDatabase db, String targetRoomId) {
        db.delete("pendingMsgs", "roomId = ?", new String[]{targetRoomId});
    }

    /**
     * Returns true only when a row with pendingId existed and was updated. The boolean is stored
     * as 1, which the readers treat as set because it is greater than 0.
     */
    public static boolean setContainsNGWord(SQLiteDatabase db, long pendingId) {
        ContentValues cv = new ContentValues();
        cv.put("containsNGWord", true);
        int rows = db.update("pendingMsgs", cv, "id = ?", new String[]{String.valueOf(pendingId)});
        return rows != 0;
    }
}
