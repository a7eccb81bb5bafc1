/*
 * Stores the rooms the user is subscribed to in the rooms table, keyed by room id, and keeps the
 * private-room subscriber rows in DBPrivateRoomSubscriber in step with them. The create methods
 * and reset write a room row and then its other-user rows, delete removes both, and getAll and
 * getOne rebuild Room objects from the columns. Two independent unread counters are read,
 * incremented and zeroed separately; the create methods set both to 0.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

class DBSubscribedRoom {
    public static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "rooms");
    }

    // id だけがキー
    public static void createTable(SQLiteDatabase db) {
        // Columns left out of an insert stay NULL. The create methods set only id, the flags,
        // world, domainId, the counts and extra, and updateRoomInfo fills the descriptive columns
        // later.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE rooms(");
        sql.append("id              TEXT PRIMARY KEY,");
        sql.append("private         INTEGER,");
        sql.append("oneToOne        INTEGER,");
        sql.append("subscriberCount INTEGER,");
        sql.append("subscriberLimit INTEGER,");
        sql.append("extra           TEXT,");
        sql.append("unreadCount     INTEGER,");
        sql.append("unreadCount2    INTEGER,");
        sql.append("world           TEXT,");
        sql.append("name            TEXT,");
        sql.append("icon            TEXT,");
        sql.append("bgImg           TEXT,");
        sql.append("tag1            TEXT,");
        sql.append("tag2            TEXT,");
        sql.append("desc            TEXT,");
        sql.append("msgValidityPeriod INTEGER,");
        sql.append("domainId        TEXT");
        sql.append(")");
        db.execSQL(sql.toString());

        // インデックスは不要
    }

    public static void dropTable(SQLiteDatabase db) {
        final String sql = "DROP TABLE IF EXISTS rooms";
        db.execSQL(sql);
    }

    /**
     * Writes a one-to-one private room and its single other user. CONFLICT_REPLACE on id replaces
     * any existing row with this id, so name, icon and the other descriptive columns become NULL
     * and both unread counts go back to 0.
     */
    public static void create11PrivateRoom(SQLiteDatabase db, String roomId, String otherUserId, String worldDomainId, String domainId, boolean otherUserOnline) {
        ContentValues cv = new ContentValues();
        cv.put("id", roomId);
        cv.put("private", true);
        cv.put("oneToOne", true);
        cv.put("world", worldDomainId);
        cv.put("domainId", domainId);
        cv.put("subscriberCount", 0);
        cv.put("subscriberLimit", 0);
        cv.putNull("extra");
        cv.put("unreadCount", 0);
        cv.put("unreadCount2" , 0);
        db.insertWithOnConflict("rooms", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        // Existing subscriber rows of the room are not removed here; only this same user's row is
        // replaced.
        DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, otherUserOnline);
    }

    public static void createGroupPrivateRoom(SQLiteDatabase db, String roomId, String worldDomainId, String domainId, List<String> otherUserIds, List<Boolean> otherUserOnlines) {
        createPrivateRoom(db, roomId, true, false, worldDomainId, domainId, otherUserIds, otherUserOnlines);
    }

    /**
     * otherUserOnlines is read by the same index as otherUserIds, so it needs at least as many
     * entries. For example, ids [a, b] with [true, false] store a as online and b as offline.
     */
    public static void createPrivateRoom(SQLiteDatabase db, String roomId, boolean isPrivate, boolean isOneToOne, String worldDomainId, String domainId, List<String> otherUserIds, List<Boolean> otherUserOnlines) {
        ContentValues cv = new ContentValues();
        cv.put("id", roomId);
        cv.put("private", isPrivate);
        cv.put("oneToOne", isOneToOne);
        cv.put("world", worldDomainId);
        cv.put("domainId", domainId);
        cv.put("subscriberCount", 0);
        cv.put("subscriberLimit", 0);
        cv.putNull("extra");
        cv.put("unreadCount", 0);
        cv.put("unreadCount2", 0);
        // As in create11PrivateRoom, replacing an existing row clears its descriptive columns and
        // its unread counts.
        db.insertWithOnConflict("rooms", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        for (int otherUserIx = 0; otherUserIx < otherUserIds.size(); otherUserIx++) {
            String otherUserId  = otherUserIds.get(otherUserIx);
            boolean otherUserOnline = otherUserOnlines.get(otherUserIx);
            DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, otherUserOnline);
        }
    }

    public static List<String> getAllIds(SQLiteDatabase db) {
        final List<String> ids = new ArrayList<>();
        Cursor cursor = db.query("rooms", new String[]{"id"}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Reads every room. private and oneToOne are true only when they are stored as 1.
     */
    public static List<Room> getAll(SQLiteDatabase db) {
        final List<Room> rooms = new ArrayList<>();
        Cursor cursor = db.query("rooms",
                new String[]{"id", "private", "oneToOne", "subscriberCount", "subscriberLimit", "world", "name", "icon", "bgImg", "tag1", "tag2", "desc", "extra", "unreadCount", "unreadCount2", "msgValidityPeriod", "domainId"},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            boolean isPrivate = cursor.getInt(1) == 1;
            boolean isOneToOne = cursor.getInt(2) == 1;
            int subscriberCount = cursor.getInt(3);
            int subscriberLimit = cursor.getInt(4);
            String world = cursor.getString(5);
            String name = cursor.getString(6);
            String icon = cursor.getString(7);
            String bgImg = cursor.getString(8);
            String tag1 = cursor.getString(9);
            String tag2 = cursor.getString(10);
            String desc = cursor.getString(11);
            String extra = cursor.getString(12);
            int unreadCount = cursor.getInt(13);
            int unreadCount2 = cursor.getInt(14);
            int msgValidityPeriod = cursor.getInt(15);
            String domainId = cursor.getString(16);
            // The Room constructor takes desc and extra before tag1 and tag2, unlike the column
            // order of the query, so adding a column means checking both orders.
            final Room room = new Room(id, isPrivate, isOneToOne, subscriberCount, subscriberLimit, world, name, icon, bgImg, desc, extra, tag1, tag2, unreadCount, unreadCount2, msgValidityPeriod, domainId);
            rooms.add(room);
        }
        cursor.close();
        return rooms;
    }

    /**
     * Returns the room with this id, or null. id is the primary key, so the break after the first
     * row loses nothing.
     */
    public static Room getOne(SQLiteDatabase db, String targetRoomId) {
        Room room = null;
        Cursor cursor = db.query("rooms",
                new String[]{"id", "private", "oneToOne", "subscriberCount", "subscriberLimit", "world", "name", "icon", "bgImg", "tag1", "tag2", "desc", "extra", "unreadCount", "unreadCount2", "msgValidityPeriod", "domainId"},
                "id = ?", new String[]{targetRoomId}, null, null, null);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            boolean isPrivate = cursor.getInt(1) == 1;
            boolean isOneToOne = cursor.getInt(2) == 1;
            int subscriberCount = cursor.getInt(3);
            int subscriberLimit = cursor.getInt(4);
            String world = cursor.getString(5);
            String name = cursor.getString(6);
            String icon = cursor.getString(7);
            String bgImg = cursor.getString(8);
            String tag1 = cursor.getString(9);
            String tag2 = cursor.getString(10);
            String desc = cursor.getString(11);
            String extra = cursor.getString(12);
            int unreadCount = cursor.getInt(13);
            int unreadCount2 = cursor.getInt(14);
            int msgValidityPeriod = cursor.getInt(15);
            String domainId = cursor.getString(16);
            room = new Room(id, isPrivate, isOneToOne, subscriberCount, subscriberLimit, world, name, icon, bgImg, desc, extra, tag1, tag2, unreadCount, unreadCount2, msgValidityPeriod, domainId);
            break;
        }
        cursor.close();
        return room;
    }

    public static int getUnreadCount(SQLiteDatabase db, String roomId) {
        return getUnreadCount_x(db, roomId, "");
    }

    public static int getUnreadCount2(SQLiteDatabase db, String roomId) {
        return getUnreadCount_x(db, roomId, "2");
    }

    // subscriptIx で unreadCount / unreadCount2 の列を選ぶ
    private static int getUnreadCount_x(SQLiteDatabase db, String roomId, String subscriptIx) {
        // Returns 0 when no room has this id.
        int unreadCount = 0;

        // The suffix is appended to the column name: getUnreadCount passes none and reads
        // unreadCount, while getUnreadCount2 passes 2 and reads unreadCount2.
        Cursor cursor = db.query("rooms",
                new String[]{"unreadCount" + subscriptIx},
                "id=?", new String[]{roomId},
                null, null, null);
        if (cursor.moveToFirst()) {
            unreadCount = cursor.getInt(0);
        }
        cursor.close();

        return unreadCount;
    }

    /**
     * Returns the world column of the room, or null when the room is not stored or has no world.
     * The limit of 1 stops the query after the single match.
     */
    public static String getWorld(SQLiteDatabase db, String machingRoomId) {
        String domainId = null;

        Cursor cursor = db.query("rooms",
                new String[]{"world"},
                "id=?", new String[]{machingRoomId},
                null, null,  // group by, having
                null, "1");
        if (cursor.moveToFirst()) {
            domainId = cursor.getString(0);
        }
        cursor.close();

        return domainId;
    }

    /**
     * Only world is skipped when null, so an existing world survives a RoomInfo without one; the
     * other descriptive columns are overwritten even with null. Flags, counts and domainId are
     * left as they are, and an unknown id updates nothing.
     */
    public static void updateRoomInfo(SQLiteDatabase db, String targetRoomId, RoomInfo rInfo) {
        final ContentValues cv = new ContentValues();
        if (rInfo.getWorld() != null) {
            cv.put("world", rInfo.getWorld());
        }
        cv.put("name", rInfo.getName());
        cv.put("icon", rInfo.getIcon());
        cv.put("bgImg", rInfo.getBgImg());
        cv.put("desc", rInfo.getDesc());
        cv.put("extra", rInfo.getExtra());
        cv.put("tag1", rInfo.getTag1());
        cv.put("tag2", rInfo.getTag2());
        cv.put("msgValidityPeriod", rInfo.getMsgValidityPeriod());

        db.update("rooms", cv, "id = ?", new String[]{targetRoomId});
    }

    /**
     * Removes the room row and its private-room subscriber rows together.
     */
    public static void delete(SQLiteDatabase db, String roomId) {
        db.delete("rooms", "id = ?", new String[]{roomId});
        DBPrivateRoomSubscriber.deleteRoom(db, roomId);
    }

    /**
     * Replaces the whole room list: every room row is deleted, then only the rooms in opRooms are
     * written back with their unread counts. Subscriber rows are rewritten only for those rooms.
     */
    public static void reset(SQLiteDatabase db, List<PrivateRoom> opRooms) {
        db.delete("rooms", null, null);
        resetPrivate(db, opRooms);
    }

    private static void resetPrivate(SQLiteDatabase db, List<PrivateRoom> opRooms) {
        // One ContentValues is reused across rooms. Every key is put again on each pass, so no
        // value carries over from the previous room.
        ContentValues cv = new ContentValues();

        for(PrivateRoom opRoom : opRooms) {
            String roomId = opRoom.getId();
            cv.put("id", roomId);
            cv.put("private", opRoom.isPrivate());
            cv.put("oneToOne", opRoom.isOneToOne());
            cv.put("world", opRoom.getWorld());
            cv.put("domainId", opRoom.getDomainId());
            cv.put("subscriberCount", 0);
            cv.put("subscriberLimit", 0);
            cv.putNull("extra");
            cv.put("unreadCount", opRoom.getUnreadCount());
            cv.put("unreadCount2", opRoom.getUnreadCount2());
            db.insertWithOnConflict("rooms", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            // プライベートルームの購読者リストを入れ直す
            DBPrivateRoomSubscriber.deleteRoom(db, roomId);

            // The ids and online flags are parallel lists, read by the same index.
            List<String> otherUserIds = opRoom.getOtherUserIds();
            List<Boolean> otherUserOnlines = opRoom.getOtherUserOnlines();
            for (int otherUserIx = 0; otherUserIx < otherUserIds.size(); otherUserIx++) {
                String otherUserId  = otherUserIds.get(otherUserIx);
                boolean otherUserOnline = otherUserOnlines.get(otherUserIx);
                DBPrivateRoomSubscriber.insert(db, roomId, otherUserId, otherUserOnline);
            }
        }
    }

    /**
     * The increment is done inside the UPDATE, so no read is needed first, and a missing room id
     * changes no row. A NULL count would stay NULL after adding 1, and the create paths and reset
     * store a number.
     */
    public static void incUnreadCount(SQLiteDatabase db, String roomId) {
        String sql = "UPDATE rooms SET unreadCount = unreadCount + 1 WHERE id = ?";
        db.execSQL(sql, new String[]{roomId});
    }

    /**
     * Works the same way as incUnreadCount, but on the separate unreadCount2 counter.
     */
    public static void incUnreadCount2(SQLiteDatabase db, String roomId) {
        String sql = "UPDATE rooms SET unreadCount2 = unreadCount2 + 1 WHERE id = ?";
        db.execSQL(sql, new String[]{roomId});
    }

    /**
     * Zeroes only unreadCount; unreadCount2 is reset through resetUnreadCount2.
     */
    public static void resetUnreadCount(SQLiteDatabase db, String roomId) {
        String sql = "UPDATE rooms SET unreadCount = 0 WHERE id = ?";
        db.execSQL(sql, new String[]{roomId});
    }

    public static void resetUnreadCount2(SQLiteDatabase db, String roomId) {
        String sql = "UPDATE rooms SET unreadCount2 = 0 WHERE id = ?";
        db.execSQL(sql, new String[]{roomId});
    }
}
