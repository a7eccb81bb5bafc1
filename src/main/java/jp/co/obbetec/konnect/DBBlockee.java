/*
 * Keeps the set of blocked user ids in an SQLite table with a single column. Callers check
 * isTableExists and create or drop the table, then block, unblock and query ids one at a time, or
 * replace the whole set with reset. Every method works on the database the caller passes in and
 * holds no state of its own.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * The users this user blocks, one row each.
 */
class DBBlockee {
    private DBBlockee() {
    }

    static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "blockees");
    }

    static void createTable(SQLiteDatabase db) {
        // The primary key keeps each id only once, which is what lets block ignore repeats.
        db.execSQL("CREATE TABLE blockees(userId TEXT PRIMARY KEY)");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS blockees");
    }

    static void block(SQLiteDatabase db, String userId) {
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        // CONFLICT_IGNORE makes blocking an id that is already blocked a no-op instead of an
        // error.
        db.insertWithOnConflict("blockees", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    static void unblock(SQLiteDatabase db, String userId) {
        db.delete("blockees", "userId = ?", new String[] {userId});
    }

    static boolean isBlocked(SQLiteDatabase db, String userId) {
        Cursor cursor = db.query("blockees", new String[] {"userId"}, "userId = ?", new String[] {userId}, null, null, null);
        try {
            // moveToFirst is true only when a matching row exists.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    static List<String> getBlockees(SQLiteDatabase db) {
        List<String> userIds = new ArrayList<>();
        // There is no ORDER BY, so the list comes back in whatever order SQLite returns the rows.
        Cursor cursor = db.query("blockees", new String[] {"userId"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            userIds.add(cursor.getString(0));
        }
        cursor.close();
        return userIds;
    }

    /**
     * Replaces the whole list with the server's.
     */
    static void reset(SQLiteDatabase db, List<String> userIds) {
        db.delete("blockees", null, null);
        for (String userId : userIds) {
            block(db, userId);
        }
    }
}
