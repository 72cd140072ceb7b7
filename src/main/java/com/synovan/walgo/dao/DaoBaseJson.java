/*
 * Stores objects as JSON text in the data blob, optionally encrypted through SessionManager, and
 * reads them back through a RecordMapper that the subclass supplies. Writes serialize the object,
 * encrypt it when asked, then store the flag with the bytes. Reads query id, enc and data in that
 * order, decrypt rows whose flag is 1, map the bytes, and then stamp the row id onto the result.
 */
package com.synovan.walgo.dao;

import android.database.Cursor;

import com.synovan.walgo.SessionManager;
import com.synovan.walgo.domain.PersistentObject;

import java.util.ArrayList;
import java.util.List;

public abstract class DaoBaseJson<T extends PersistentObject> extends DaoBase {

    protected long addRecord(T record, boolean encrypt) {
        byte[] data = record.toJSON().toString().getBytes();
        if (encrypt) {
            data = SessionManager.getInstance().encrypt(data);
        }
        long id = doAddRecord(data, encrypt);
        // The new row id is written back into the record so that a later updateRecord targets the
        // same row; a failed insert puts -1 here.
        record.setId(id);
        return id;
    }

    protected boolean updateRecord(T record, boolean encrypt) {
        byte[] data = record.toJSON().toString().getBytes();
        if (encrypt) {
            data = SessionManager.getInstance().encrypt(data);
        }
        return doUpdateRecord(record.getId(), data, encrypt);
    }

    protected T getRecord(long rowId) {
        T result = null;
        Cursor cursor = null;
        try {
            cursor = getDB().query(true, getTableName(), new String[]{KEY_ROWID, KEY_ENCRYPTED, KEY_DATA},
                    KEY_ROWID + "=" + rowId, null, null, null, null, null);
            // When no row has this id, result stays null and the caller receives null.
            if (cursor != null && cursor.moveToFirst()) {
                result = deserializeData(getRecordMapper(), cursor);
                result.setId(rowId);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    protected List<T> getAllRecords() {
        // The lock is this DAO instance, so it only serializes listings made through the same
        // object.
        synchronized (this) {
            return doGetAllRecords(getRecordMapper());
        }
    }

    private List<T> doGetAllRecords(RecordMapper<T> recordMapper) {
        String selection = null;
        if (!SessionManager.getInstance().isLoggedIn()) {
            // not logged in ==> select only unencrypted records
            selection = KEY_ENCRYPTED + "= 0";
        }
        Cursor cursor = null;
        try {
            cursor = getDB().query(getTableName(),
                    new String[]{KEY_ROWID, KEY_ENCRYPTED, KEY_DATA}, selection, null, null, null, null);
            List<T> records = new ArrayList<T>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        T record = deserializeData(recordMapper, cursor);
                        // Column 0 is the id because of the projection order above;
                        // deserializeData relies on the same order for enc (1) and data (2).
                        record.setId(cursor.getLong(0));
                        records.add(record);
                    } catch (Exception e) {
                        // records that cannot be read are skipped
                    }
                } while (cursor.moveToNext());
            }
            return records;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private T deserializeData(RecordMapper<T> recordMapper, Cursor cursor) {
        byte[] data = cursor.getBlob(2);
        // The enc column holds booleans as 1 or 0, so 1 marks a blob that must be decrypted before
        // mapping.
        if (cursor.getLong(1) == 1) {
            data = sessionManager.decrypt(data);
        }
        return recordMapper.mapRecord(cursor.getLong(0), data);
    }

    protected abstract RecordMapper<T> getRecordMapper();

}
