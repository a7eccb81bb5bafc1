/*
 * Keeps a queue of message ids marked read while offline, grouped by room, in the offlineReadMsgs
 * table. save records ids for one room, getAllRoomsAndMsgs reads the whole queue back as room id
 * to message id lists, and clearRoom drops one room's entries once they are handled. msgId is the
 * primary key, so each message is queued at most once.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// 未処理の既読メッセージを保存するテーブル
class DBOfflineReadMsg {
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "offlineReadMsgs");
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE offlineReadMsgs(");
        sql.append("msgId    TEXT PRIMARY KEY,");
        sql.append("roomId   TEXT");
        sql.append(")");
        db.execSQL(sql.toString());

        // インデックスは不要
    }

    public static void dropTable(SQLiteDatabase db) {
        final String sql = "DROP TABLE IF EXISTS offlineReadMsgs";
        db.execSQL(sql);
    }

    // roomId をキーとしたすべての msgId
    public static Map<String, List<String>> getAllRoomsAndMsgs(SQLiteDatabase db) {
        // A TreeMap keys the result by roomId in sorted order, and each room's list keeps cursor
        // order. For example, rows (m1,r2), (m2,r1), (m3,r2) give {r1:[m2], r2:[m1,m3]}.
        Map<String, List<String>> roomIdAndMsgIds = new TreeMap<>();
        Cursor cursor = db.query("offlineReadMsgs", new String[]{"msgId", "roomId"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String msgId = cursor.getString(0);
            String roomId = cursor.getString(1);
            List<String> msgIds = roomIdAndMsgIds.get(roomId);
            if (msgIds == null) {
                msgIds = new ArrayList<>();
                roomIdAndMsgIds.put(roomId, msgIds);
            }
            msgIds.add(msgId);
        }
        cursor.close();
        return roomIdAndMsgIds;
    }

    public static void clearRoom(SQLiteDatabase db, String roomId) {
        db.delete("offlineReadMsgs", "roomId = ?", new String[]{roomId});
    }

    public static void save(SQLiteDatabase db, String roomId, String[] msgIds) {
        // One transaction wraps all the inserts so they commit together. endTransaction commits
        // only because setTransactionSuccessful has run.
        db.beginTransaction();
        for (String msgId : msgIds) {
            ContentValues cv = new ContentValues();
            cv.put("msgId", msgId);
            cv.put("roomId", roomId);
            // An id that is already queued is skipped, so it keeps the roomId it was first saved
            // with.
            db.insertWithOnConflict("offlineReadMsgs", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
