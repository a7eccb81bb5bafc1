/*
 * Records rooms unsubscribed while offline, one row per roomId, so they can be processed later.
 * save adds a room, getAll reads the rooms into a caller's list, and reset empties the table.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

// オフライン中に購読解除した未処理のルームを保存するテーブル
class DBOfflineUnsubscribe {
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "offlineUnsubscribes");
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE offlineUnsubscribes(");
        sql.append("roomId TEXT PRIMARY KEY");
        sql.append(")");
        db.execSQL(sql.toString());

        // インデックスは不要
    }

    public static void dropTable(SQLiteDatabase db) {
        final String sql = "DROP TABLE IF EXISTS offlineUnsubscribes";
        db.execSQL(sql);
    }

    /**
     * Fills the given list instead of returning one. The list is cleared first, so an empty table
     * leaves it empty.
     */
    public static void getAll(SQLiteDatabase db, List<String> roomIds) {
        roomIds.clear();
        Cursor cursor = db.query("offlineUnsubscribes", new String[]{"roomId"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            roomIds.add(cursor.getString(0));
        }
        cursor.close();
    }

    public static void reset(SQLiteDatabase db) {
        db.delete("offlineUnsubscribes", null, null);
    }

    public static void save(SQLiteDatabase db, String roomId) {
        ContentValues cv = new ContentValues();
        cv.put("roomId", roomId);
        // roomId is the primary key, so saving the same room twice keeps one row.
        db.insertWithOnConflict("offlineUnsubscribes", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
