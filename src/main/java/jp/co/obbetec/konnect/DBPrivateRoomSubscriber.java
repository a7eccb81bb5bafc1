/*
 * Keeps, for each private room, the other users subscribed to it and whether each one is online,
 * with one row per room and user pair. DBSubscribedRoom fills the table when it creates or resets
 * private rooms and clears a room's rows when the room is deleted. getOthersInRoom reads a room's
 * users back, and updateUserOnlineStatus changes one user's flag.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBPrivateRoomSubscriber {
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "privateRoomSubscribers");
    }

    public static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE privateRoomSubscribers(");
        sql.append("roomId      TEXT,");
        sql.append("otherUserId TEXT,");
        sql.append("online      INTEGER");  // 0=offline; 1=online
        sql.append(")");
        db.execSQL(sql.toString());

        // The unique index on roomId and otherUserId is what lets insert replace an existing pair
        // instead of adding a duplicate.
        sql = new StringBuilder();
        sql.append("CREATE UNIQUE INDEX privateRoomSubscribers_roomId_otherUserId_idx ON privateRoomSubscribers(");
        sql.append("roomId, otherUserId");
        sql.append(")");
        db.execSQL(sql.toString());
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS privateRoomSubscribers_roomId_otherUserId_idx");

        final String sql = "DROP TABLE IF EXISTS privateRoomSubscribers";
        db.execSQL(sql);
    }

    public static void insert(SQLiteDatabase db, String roomId, String otherUserId, boolean otherUserOnline) {
        ContentValues cv = new ContentValues();
        cv.put("roomId" , roomId);
        cv.put("otherUserId", otherUserId);
        cv.put("online", otherUserOnline);
        // Because of the unique index, inserting a pair that already exists replaces that row, so
        // calling this again only updates the online value. The boolean is stored as 1 or 0.
        db.insertWithOnConflict("privateRoomSubscribers", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void delete(SQLiteDatabase db, String roomId, String otherUserId) {
        db.delete("privateRoomSubscribers",
                "roomId = ? AND otherUserId = ?",
                new String[]{roomId, otherUserId});
    }

    public static void deleteRoom(SQLiteDatabase db, String roomId) {
        db.delete("privateRoomSubscribers", "roomId = ?", new String[]{roomId});
    }

    public static List<PrivateRoomSubscriber> getOthersInRoom(SQLiteDatabase db, String roomId) {
        final List<PrivateRoomSubscriber> prss = new ArrayList<>();
        Cursor cursor = db.query("privateRoomSubscribers", new String[]{"otherUserId", "online"}, "roomId = ?", new String[]{roomId}, null, null, null);
        while (cursor.moveToNext()) {
            // Each subscriber is built from the room id and the other user's id. An unknown room
            // gives an empty list.
            prss.add(new PrivateRoomSubscriber(roomId, cursor.getString(0)));
        }
        cursor.close();
        return prss;
    }

    public static void updateUserOnlineStatus(SQLiteDatabase db, String roomId, String otherUserId, boolean online) {
        ContentValues cv = new ContentValues();
        cv.put("online", online);
        // This changes only an existing pair; if the pair has no row, nothing is inserted.
        db.update("privateRoomSubscribers", cv, "roomId = ? AND otherUserId = ?", new String[]{roomId, otherUserId});
    }
}
