/*
 * Storage operations for bitmaps keyed by row id, with encryption chosen on each save or update.
 */
package com.synovan.walgo.dao;

import android.graphics.Bitmap;

public interface ImageDao {

    public static final long NULL_IMAGE_ID = 0;

    Bitmap getImage(long id);

    byte[] getImageBytes(long id);

    long saveImage(Bitmap image, boolean encrypted);

    void deleteImage(long id);

    void updateImage(long id, Bitmap image, boolean encrypted);

}
