/*
 * Holds one last message id per room in offlineClearUnreadCount: save records or replaces it,
 * getAll reads every pair out and reset empties the table.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

class DBOfflineClearUnreadCount {
    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offlineClearUnreadCount(roomId    TEXT PRIMARY KEY,lastMsgId TEXT)");
    }

    static public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS offlineClearUnreadCount");
    }

    /**
     * Clears both output lists, then fills them in parallel so index i of each describes the same
     * row. No ORDER BY is given.
     */
    static public void getAll(SQLiteDatabase db, List<String> roomIds, List<String> lastMsgIds) {
        roomIds.clear();
        lastMsgIds.clear();
        String[] columns = {"roomId", "lastMsgId",};
        Cursor cursor = db.query("offlineClearUnreadCount", columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String roomId = cursor.getString(0);
            String lastMsgId = cursor.getString(1);
            roomIds.add(roomId);
            lastMsgIds.add(lastMsgId);
        }
        cursor.close();
    }

    static public boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "offlineClearUnreadCount");
    }

    static public void reset(SQLiteDatabase db) {
        db.delete("offlineClearUnreadCount", null, null);
    }

    /**
     * roomId is the primary key, so CONFLICT_REPLACE keeps only the most recent lastMsgId saved
     * for a room.
     */
    static public void save(SQLiteDatabase db, String roomId, String lastMsgId) {
        ContentValues values = new ContentValues();
        values.put("roomId", roomId);
        values.put("lastMsgId", lastMsgId);
        db.insertWithOnConflict(
                "offlineClearUnreadCount",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
}
