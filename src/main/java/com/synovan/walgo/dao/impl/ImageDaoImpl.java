/*
 * Stores bitmaps as raw bytes in the images table, not as JSON, using the row helpers of DaoBase
 * directly. Writes convert the bitmap with ImageUtils, encrypt it when asked, and insert or update
 * the row with that flag. Reads fetch the row by id and decrypt it if its enc flag is 1, then
 * either return the bytes or decode them into a Bitmap.
 */
package com.synovan.walgo.dao.impl;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.synovan.walgo.SessionManager;
import com.synovan.walgo.dao.DaoBase;
import com.synovan.walgo.dao.ImageDao;
import com.synovan.walgo.utils.ImageUtils;

public class ImageDaoImpl extends DaoBase implements ImageDao {

    private static final String LOGTAG = "ImageDaoImpl";
    private static final String DATABASE_TABLE = "images";

    @Override
    public String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    public void deleteImage(long id) {
        super.deleteRecord(id);
    }

    /**
     * The projection order fixes columns 0, 1 and 2 as id, enc and data, which getRawBytes depends
     * on.
     */
    private Cursor getCursor(long id) {
        return getDB().query(true, getTableName(), new String[]{KEY_ROWID, KEY_ENCRYPTED, KEY_DATA},
                KEY_ROWID + "=" + id, null, null, null, null, null);
    }

    @Override
    public Bitmap getImage(long id) {
        Cursor cursor = null;
        try {
            cursor = getCursor(id);
            if (cursor != null && cursor.moveToFirst()) {
                return deserializeData(cursor);
            }
            // A missing id yields null, not an exception.
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public byte[] getImageBytes(long id) {
        Cursor cursor = null;
        try {
            cursor = getCursor(id);
            if (cursor != null && cursor.moveToFirst()) {
                return getRawBytes(cursor);
            }
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public long saveImage(Bitmap image, boolean encrypted) {
        byte[] data = ImageUtils.bitmap2byteArray(image);
        // The logged size is of the plain bytes, before any encryption.
        Log.d(LOGTAG, String.format("saveImage() %d bytes", data.length));
        if (encrypted) {
            data = SessionManager.getInstance().encrypt(data);
        }
        // Returns the new row id, or -1 if the insert fails.
        return super.doAddRecord(data, encrypted);
    }

    @Override
    public void updateImage(long id, Bitmap image, boolean encrypted) {
        byte[] data = ImageUtils.bitmap2byteArray(image);
        Log.d(LOGTAG, String.format("updateImage() %d bytes", data.length));
        if (encrypted) {
            data = SessionManager.getInstance().encrypt(data);
        }
        // doUpdateRecord throws WalletRuntimeException when no row has this id.
        super.doUpdateRecord(id, data, encrypted);
    }


    private byte[] getRawBytes(Cursor cursor) {
        byte[] data = cursor.getBlob(2);
        if (cursor.getLong(1) == 1) {
            data = sessionManager.decrypt(data);
        }
        return data;
    }

    private Bitmap deserializeData(Cursor cursor) {
        byte[] data = getRawBytes(cursor);
        // BitmapFactory returns null when the bytes do not decode as an image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

}
