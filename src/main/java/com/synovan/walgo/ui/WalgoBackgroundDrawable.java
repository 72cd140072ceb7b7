/*
 * Bitmap drawable that scales its image to cover its bounds, keeping the aspect ratio and letting
 * the overflow be cut off instead of stretching. The constructors only forward to BitmapDrawable,
 * and all custom behavior is in draw.
 */
package com.synovan.walgo.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;

public class WalgoBackgroundDrawable extends BitmapDrawable {

    private static final String LOGTAG = "WalgoBackgroundDrawable";

    public WalgoBackgroundDrawable() {
    }

    public WalgoBackgroundDrawable(Resources res) {
        super(res);
    }

    public WalgoBackgroundDrawable(Bitmap bitmap) {
        super(bitmap);
    }

    public WalgoBackgroundDrawable(String filepath) {
        super(filepath);
    }

    public WalgoBackgroundDrawable(InputStream is) {
        super(is);
    }

    public WalgoBackgroundDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public WalgoBackgroundDrawable(Resources res, String filepath) {
        super(res, filepath);
    }

    public WalgoBackgroundDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    @Override
    public void draw(Canvas canvas)
    {
        Bitmap bitmap = getBitmap();

        // The bitmap is drawn so that it covers the full
        // width or height of the bounds rectangle. When the bounds rectangle
        // is not of the same aspect ratio as the bitmap, part of the bitmap
        // will therefore be cut off.

        bitmap.setDensity(Bitmap.DENSITY_NONE);

        Rect src = new Rect(
                0, 0, bitmap.getWidth(), bitmap.getHeight());

        Rect bounds = getBounds();
        final int hBounds = bounds.height();
        final int wBounds = bounds.width();
        // When the sizes already match, the bitmap is drawn one to one into a rect that starts at
        // the origin.
        Rect dst = src;
        if (bitmap.getWidth() != wBounds || bitmap.getHeight() != hBounds) {
            // Taking the larger ratio makes the scaled bitmap at least as large as the bounds in
            // both directions. For example, a 100x200 bitmap in 300x300 bounds gives max(3.0, 1.5)
            // = 3.0, so dst becomes 300x600 and the lower 300 pixels fall outside the bounds.
            final float scaleFactor = Math.max(
                    wBounds / (float) bitmap.getWidth(),
                    hBounds / (float) bitmap.getHeight());

            // Rounding up keeps a fractional product from leaving a one-pixel gap at the edge.
            final int dstWidth = (int) Math.ceil(
                    bitmap.getWidth() * scaleFactor);
            final int dstHeight = (int) Math.ceil(
                    bitmap.getHeight() * scaleFactor);
            dst = new Rect(0, 0, dstWidth, dstHeight);
        }

        // A null source rect draws the whole bitmap into dst, and dst starts at 0,0, so any
        // overflow lies to the right or below.
        canvas.drawBitmap(bitmap, null, dst, null);
    }
}
