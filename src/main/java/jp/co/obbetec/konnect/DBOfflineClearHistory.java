/*
 * Holds at most one last message id per room in offlineClearHistories; getAll reads every pair out
 * and reset empties the table.
 */
package jp.co.obbetec.konnect;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

class DBOfflineClearHistory {
    static public void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE offlineClearHistories(roomId    TEXT PRIMARY KEY,lastMsgId TEXT)");
    }

    static public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS offlineClearHistories");
    }

    /**
     * Clears both output lists first, then fills them in parallel so that roomIds.get(i) pairs
     * with lastMsgIds.get(i). No ORDER BY is given, so row order is whatever the query returns.
     */
    static public void getAll(SQLiteDatabase db, List<String> roomIds, List<String> lastMsgIds) {
        roomIds.clear();
        lastMsgIds.clear();
        String[] columns = {"roomId", "lastMsgId",};
        Cursor cursor = db.query("offlineClearHistories", columns, null, null, null, null, null);
        while (cursor.moveToNext()) {
            String roomId = cursor.getString(0);
            String lastMsgId = cursor.getString(1);
            roomIds.add(roomId);
            lastMsgIds.add(lastMsgId);
        }
        cursor.close();
    }

    static public boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "offlineClearHistories");
    }

    static public void reset(SQLiteDatabase db) {
        db.delete("offlineClearHistories", null, null);
    }
}
