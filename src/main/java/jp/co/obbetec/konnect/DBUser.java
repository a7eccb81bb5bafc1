/*
 * Saves and loads the device's single account, encrypting the password on write and decrypting it
 * on read. updateAccount replaces the row when the id, password or tenant changes, which clears
 * the session token and resets the settings to their column defaults. updateAtLogin and the push
 * switches then update that row in place. The cipher sits in a static field that
 * enablePasswordEncrypt must set before get or updateAccount is used.
 */
package jp.co.obbetec.konnect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.security.GeneralSecurityException;

/**
 * A table of at most one row: the account, its password encrypted with PasswordCipher, and the
 * settings of the last login.
 */
class DBUser {
    /**
     * Shared by every call; set by enablePasswordEncrypt and replaced each time that method runs
     * again.
     */
    private static PasswordCipher cipher;

    private DBUser() {
    }

    static void enablePasswordEncrypt(Context context, String secretKey) {
        cipher = new PasswordCipher(context, secretKey);
    }

    static boolean isTableExists(SQLiteDatabase db) {
        return DB.isTableExists(db, "user");
    }

    static void createTable(SQLiteDatabase db) {
        // chatEnabled and pushEnabled hold 1 or 0 and read back as true only for 1. A new account
        // row gets 1, 1 and 0 until updateAtLogin writes the server's values.
        db.execSQL("CREATE TABLE user(" +
                "id          TEXT," +
                "password    TEXT," +
                "tenantId    TEXT," +
                "token       TEXT," +
                "domainId    TEXT," +
                "chatEnabled INTEGER DEFAULT 1," +
                "pushEnabled INTEGER DEFAULT 1," +
                "permitLevel INTEGER DEFAULT 0)");
    }

    static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS user");
    }

    /**
     * Returns null when no account is stored. A password that no longer decrypts (another secret
     * key) comes back as null.
     */
    static User get(SQLiteDatabase db) {
        Cursor cursor = db.query("user",
                new String[] {"id", "password", "tenantId", "token", "domainId", "chatEnabled", "pushEnabled", "permitLevel"},
                null, null, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String password;
            try {
                // Any failure here, a RuntimeException included, leaves the password null instead
                // of failing the whole read.
                password = cipher.decrypt(cursor.getString(1));
            } catch (GeneralSecurityException | RuntimeException e) {
                password = null;
            }
            return new User(cursor.getString(0), password, cursor.getString(2), cursor.getString(3), cursor.getString(4),
                    cursor.getInt(5) == 1, cursor.getInt(6) == 1, cursor.getInt(7));
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores the account in place of any earlier one, dropping its session and settings. Returns
     * false, changing nothing, when the same account is already stored.
     */
    static boolean updateAccount(SQLiteDatabase db, String userId, String password, String tenantId) {
        User stored = get(db);
        // The check compares the decrypted password, so a stored password that no longer decrypts
        // never matches a non-null one, and the row is written again.
        if (stored != null && TextUtils.equals(stored.getId(), userId) && TextUtils.equals(stored.getPassword(), password)
                && TextUtils.equals(stored.getTenantId(), tenantId)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("id", userId);
        cv.put("password", cipher.encrypt(password));
        cv.put("tenantId", tenantId);
        db.beginTransaction();
        try {
            // Deleting before inserting, inside one transaction, keeps the table at one row and
            // drops the old token, domainId and settings.
            db.delete("user", null, null);
            db.insert("user", null, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    static void updateAtLogin(SQLiteDatabase db, String token, boolean chatEnabled, boolean pushEnabled, String domainId, int permitLevel) {
        ContentValues cv = new ContentValues();
        cv.put("token", token);
        cv.put("chatEnabled", chatEnabled);
        cv.put("pushEnabled", pushEnabled);
        cv.put("domainId", domainId);
        cv.put("permitLevel", permitLevel);
        // With no where clause every row is updated, which here is the one account row; if no row
        // is stored, nothing is written.
        db.update("user", cv, null, null);
    }

    static void enablePush(SQLiteDatabase db) {
        setPushEnabled(db, true);
    }

    static void disablePush(SQLiteDatabase db) {
        setPushEnabled(db, false);
    }

    private static void setPushEnabled(SQLiteDatabase db, boolean pushEnabled) {
        ContentValues cv = new ContentValues();
        cv.put("pushEnabled", pushEnabled);
        db.update("user", cv, null, null);
    }
}
