/*
 * Shared base for table-backed stores. Every table has an id, an enc flag and a data blob.
 * Subclasses supply the table name, and these helpers insert, update, delete and clear rows in the
 * single database held by DbContext. Callers encrypt the blob themselves; here the flag is only
 * stored alongside it.
 */
package com.synovan.walgo.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.synovan.walgo.SessionManager;
import com.synovan.walgo.utils.WalletRuntimeException;

public abstract class DaoBase {

    public static final String KEY_ROWID = "id";
    public static final String KEY_ENCRYPTED = "enc";
    public static final String KEY_DATA = "data";

    /**
     * Fetched once, when each DAO instance is constructed, and used by subclasses for decryption.
     */
    protected final SessionManager sessionManager = SessionManager.getInstance();

    public abstract String getTableName();

    protected boolean doUpdateRecord(long id, byte[] data, boolean isEncrypted) {
        ContentValues args = new ContentValues();
        args.put(KEY_ROWID, id);
        args.put(KEY_ENCRYPTED, isEncrypted);
        args.put(KEY_DATA, data);
        int count = getDB().update(getTableName(), args, KEY_ROWID + "=" + id, null);
        // Throws when no row matched, so updating an id that was never inserted, or was deleted,
        // fails loudly instead of silently.
        if (count <= 0) {
            throw new WalletRuntimeException("Failed to update table " + getTableName() + " id=" + id);
        }
        return true;
    }

    protected boolean deleteRecord(long id) {
        int count = getDB().delete(getTableName(), KEY_ROWID + "=" + id, null);
        return count == 1;
    }

    protected SQLiteDatabase getDB() {
        return DbContext.getInstance().getDatabase();
    }

    protected void deleteAll() {
        getDB().execSQL("delete from " + getTableName());
    }

    protected long doAddRecord(byte[] data, boolean isEncrypted) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ENCRYPTED, isEncrypted);
        initialValues.put(KEY_DATA, data);
        // Returns the new autoincrement id, or -1 if SQLite's insert fails.
        return getDB().insert(getTableName(), null, initialValues);
    }

}
