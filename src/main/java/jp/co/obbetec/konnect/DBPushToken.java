/*
 * Keeps a single push token and whether it has been registered, in a one-row table. createTable
 * inserts that row, remember stores a new token and clears the registered flag, setRegistered and
 * unsetRegistered toggle the flag, and get reads the row back.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class DBPushToken {
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "pushToken");
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE pushToken(");
        sql.append("token      TEXT,");
        sql.append("registered INTEGER");  // 0=false; 1=true
        sql.append(")");
        db.execSQL(sql.toString());

        // インデックスは不要

        // 行を一つ生成しておく
        ContentValues cv = new ContentValues();
        cv.putNull("token");
        cv.put("registered", false);
        // The updates below have no WHERE clause and never insert, so they depend on this row
        // existing.
        db.insert("pushToken", null, cv);
    }

    public static void dropTable(SQLiteDatabase db) {
        final String sql = "DROP TABLE IF EXISTS pushToken";
        db.execSQL(sql);
    }

    public static PushToken get(SQLiteDatabase db) {
        PushToken token = null;

        Cursor cursor = db.query("pushToken", new String[]{"token", "registered"}, null, null, null, null, null);
        if (cursor.moveToNext()) {
            String tokenText = cursor.getString(0);
            // A null token, as createTable leaves it, makes get return null, so callers see no
            // token until remember has run.
            if (tokenText != null) {
                boolean registered = cursor.getInt(1) == 1;
                token = new PushToken(tokenText, registered);
            }
        }
        cursor.close();

        return token;
    }

    public static void remember(SQLiteDatabase db, String token) {
        ContentValues cv = new ContentValues();
        cv.put("token", token);
        // A new token starts unregistered, so it stays unmarked until setRegistered runs for it.
        cv.put("registered", false);
        db.update("pushToken", cv, null, null);
    }

    public static void setRegistered(SQLiteDatabase db) {
        setRegistered(db, true);
    }

    public static void unsetRegistered(SQLiteDatabase db) {
        setRegistered(db, false);
    }

    private static void setRegistered(SQLiteDatabase db, boolean isRegistered) {
        ContentValues cv = new ContentValues();
        cv.put("registered", isRegistered);
        db.update("pushToken", cv, null, null);
    }

}
