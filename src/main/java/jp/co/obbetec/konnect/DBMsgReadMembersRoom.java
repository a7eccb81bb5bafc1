/*
 * Keeps one updateId per room in msg_read_members_rooms, keyed by room id; upsert replaces the
 * stored value and get reads it back.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class DBMsgReadMembersRoom {
    private static final String[] ALL_COLUMNS = {
            "id",
            "updateId",
    };

    private DBMsgReadMembersRoom() {
    }

    static public void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE msg_read_members_rooms(id TEXT PRIMARY KEY,updateId TEXT)");
    }

    static public void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS msg_read_members_rooms");
    }

    /**
     * Returns an empty string rather than null when the room has no row. id is the primary key, so
     * the loop sees at most one row.
     */
    static public String get(
            SQLiteDatabase db,
            String roomId) {
        String updateId = "";
        Cursor cursor = db.query(
                "msg_read_members_rooms", ALL_COLUMNS, "id = ?", new String[]{roomId},
                null, null, null, null);
        while (cursor.moveToNext()) {
            updateId = cursor.getString(1);
        }
        cursor.close();
        return updateId;
    }

    static public boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "msg_read_members_rooms");
    }

    /**
     * CONFLICT_REPLACE on the id primary key makes a second call for the same room overwrite its
     * updateId.
     */
    static public void upsert(
            SQLiteDatabase db,
            String roomId,
            String updateId) {
        ContentValues values = new ContentValues();
        values.put("id", roomId);
        values.put("updateId", updateId);
        db.insertWithOnConflict(
                "msg_read_members_rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
