/*
 * SQLiteOpenHelper for the SDK's database, at version 1. onCreate builds every table through the
 * DB* table classes, and onUpgrade drops and rebuilds them all. isDatabaseValid checks each table
 * through isTableExists, which asks sqlite_master. createTables, dropAndCreateTable and
 * isDatabaseValid list the same thirteen tables, so a new table has to be added to all three.
 */
package jp.co.obbetec.konnect;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's local database: the account, rooms, cached and pending messages, read members, the
 * offline queues, blocked users and the push token.
 */
class DB extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper opens this name under the context's getDatabasePath, which the examples
     * override to give each user a file of their own.
     */
    private static final String NAME = "konnect.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database before handing it
     * out.
     */
    private static final int VERSION = 1;

    private final boolean migrateAccountWhenDbUpgrade;

    DB(Context context, boolean migrateAccountWhenDbUpgrade) {
        super(context, NAME, null, VERSION);
        this.migrateAccountWhenDbUpgrade = migrateAccountWhenDbUpgrade;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Every table is built again. With migrateAccountWhenDbUpgrade the stored account is kept, so
     * the next login needs no setAccount.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The account is read before the drop, or it would be lost. The table check covers a
        // database whose user table is missing; in that case && stops before DBUser.get runs.
        User account = migrateAccountWhenDbUpgrade && DBUser.isTableExists(db) ? DBUser.get(db) : null;
        dropAndCreateTable(db);
        if (account != null) {
            DBUser.updateAccount(db, account.getId(), account.getPassword(), account.getTenantId());
        }
    }

    private static void createTables(SQLiteDatabase db) {
        DBUser.createTable(db);
        DBSubscribedRoom.createTable(db);
        DBPrivateRoomSubscriber.createTable(db);
        DBMsg.createTable(db);
        DBPendingMsg.createTable(db);
        DBMsgReadMembersRoom.createTable(db);
        DBMsgReadMembersRoomItem.createTable(db);
        DBOfflineReadMsg.createTable(db);
        DBOfflineClearHistory.createTable(db);
        DBOfflineUnsubscribe.createTable(db);
        DBOfflineClearUnreadCount.createTable(db);
        DBBlockee.createTable(db);
        DBPushToken.createTable(db);
    }

    /**
     * Ends by creating every table again, so callers get an empty database with all its tables
     * rather than one with none.
     */
    static void dropAndCreateTable(SQLiteDatabase db) {
        DBUser.dropTable(db);
        DBSubscribedRoom.dropTable(db);
        DBPrivateRoomSubscriber.dropTable(db);
        DBMsg.dropTable(db);
        DBPendingMsg.dropTable(db);
        DBMsgReadMembersRoom.dropTable(db);
        DBMsgReadMembersRoomItem.dropTable(db);
        DBOfflineReadMsg.dropTable(db);
        DBOfflineClearHistory.dropTable(db);
        DBOfflineUnsubscribe.dropTable(db);
        DBOfflineClearUnreadCount.dropTable(db);
        DBBlockee.dropTable(db);
        DBPushToken.dropTable(db);
        createTables(db);
    }

    static boolean isTableExists(SQLiteDatabase db, String table) {
        // sqlite_master holds one row per schema object. Bound arguments match the type and the
        // name without any quoting.
        Cursor cursor = db.query("sqlite_master", new String[] {"name"}, "type = ? AND name = ?",
                new String[] {"table", table}, null, null, null);
        try {
            // True when at least one row matched. The finally block closes the cursor even if the
            // read throws.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Valid when every table is present.
     */
    static boolean isDatabaseValid(SQLiteDatabase db) {
        return DBUser.isTableExists(db)
                && DBSubscribedRoom.isTableExists(db)
                && DBPrivateRoomSubscriber.isTableExists(db)
                && DBMsg.isTableExists(db)
                && DBPendingMsg.isTableExists(db)
                && DBMsgReadMembersRoom.isTableExists(db)
                && DBMsgReadMembersRoomItem.isTableExists(db)
                && DBOfflineReadMsg.isTableExists(db)
                && DBOfflineClearHistory.isTableExists(db)
                && DBOfflineUnsubscribe.isTableExists(db)
                && DBOfflineClearUnreadCount.isTableExists(db)
                && DBBlockee.isTableExists(db)
                && DBPushToken.isTableExists(db);
    }
}
