/*
 * Turns a cropped part of a YUV 420 semi-planar camera frame into a Bitmap of croppedWidth by
 * croppedHeight. When the API level is at least FROYO and reflection found YuvImage and
 * compressToJpeg, the crop is encoded as a quality-100 JPEG and decoded back. Otherwise the pixels
 * are converted to ARGB in Java with fixed-point arithmetic. A new converter is created on every
 * call, and the reflective path returns null on any failure.
 */
package com.synovan.walgo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class YuvConverter {

  public static Bitmap convertYuvToBitmap(byte[] yuv420sp, int width, int height, int cropLeftOffset, int cropTopOffset, int croppedWidth, int croppedHeight) {
    IYuvConverter converterToUse;

    // Build.VERSION.SDK is a string and is parsed here. Calling isInitialized loads PostSdk8 and
    // runs its static lookup the first time.
    if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO && PostSdk8.isInitialized()) {
      converterToUse = new PostSdk8();
    } else {
      converterToUse = new PreSdk8();
    }

    return converterToUse.convertYuvToBitmap(yuv420sp, width, height, cropLeftOffset, cropTopOffset, croppedWidth, croppedHeight);
  }


  interface IYuvConverter {
    Bitmap convertYuvToBitmap(byte[] yuv420sp, int width, int height, int cropLeftOffset, int cropTopOffset, int croppedWidth, int croppedHeight);
  }


  private static class PreSdk8 implements IYuvConverter {

    public Bitmap convertYuvToBitmap(byte[] yuv420sp, int width, int height, int cropLeftOffset, int cropTopOffset, int croppedWidth, int croppedHeight) {
      // The output holds only the cropped pixels, written row by row in order.
      int[] rgba = new int[croppedWidth * croppedHeight];
      decodeYUV420SP(rgba, yuv420sp, width, height, croppedWidth, croppedHeight, cropLeftOffset, cropTopOffset);
      return Bitmap.createBitmap(rgba, croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888);
    }

    // Decode the cropped part of a YUV 420 semi-planar frame into ARGB pixels
    static private void decodeYUV420SP(int[] rgba, byte[] yuv420sp, int imgWidth, int imgHeight, int width, int height, int left, int top) {
      boolean isYV12 = isYV12();
      
      // Size of the full-resolution luma plane. The interleaved chroma plane starts right after
      // it, so for a 640x480 frame chroma begins at byte 307200.
      final int frameSize = imgWidth * imgHeight;
      
      int i = 0;
      for (int y = top; y < top + height; ++ y) {
        // Chroma rows are shared by two luma rows, hence y >> 1. An odd left starts at the next
        // pair, which the first even x reads.
        int uvp = (y >> 1) * imgWidth + frameSize + left + (left & 1);
        int u = 0, v = 0;
        for (int x = left, yp = y * imgWidth + left; x < left + width; ++x, ++yp) {
          // Luma is offset by 16 and clamped at 0, so values below 16 give black.
          int yy = (yuv420sp[yp] & 0xff) - 16;
          if (yy < 0)
            yy = 0;
          // A chroma pair is read only on even x and reused for the following odd x, so each pair
          // covers two pixels of a row.
          if (0 == (x & 1)) {
            // The isYV12 frames store the first byte of each pair as U. The default layout stores
            // V first.
            if (isYV12) {
              u = (yuv420sp[uvp++] & 0xff) - 128;
              v = (yuv420sp[uvp++] & 0xff) - 128;
            } else {
              v = (yuv420sp[uvp++] & 0xff) - 128;
              u = (yuv420sp[uvp++] & 0xff) - 128;
            }
          }

          // fixed-point conversion, coefficients scaled by 1024
          int y1192 = 1192 * yy;
          int r = (y1192 + 1634 * v);
          int g = (y1192 - 833 * v - 400 * u);
          int b = (y1192 + 2066 * u);

          // Each channel is clamped to 0..262143, that is 18 bits, so the packing below takes its
          // top 8 bits.
          if (r < 0)
            r = 0;
          else if (r > 262143)
            r = 262143;
          if (g < 0)
            g = 0;
          else if (g > 262143)
            g = 262143;
          if (b < 0)
            b = 0;
          else if (b > 262143)
            b = 262143;
          
          // pack into a fully opaque ARGB pixel
          rgba[i++] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
        }
      }
    }

    private static boolean isYV12() {
      // True only when the SDK level equals CUPCAKE and Build.MODEL matches this one exact string.
      return Integer.parseInt(Build.VERSION.SDK) == Build.VERSION_CODES.CUPCAKE && "Motorola_i1".equals(Build.MODEL);
    }
	}


  private static class PostSdk8 implements IYuvConverter {
    private static final String LOGTAG = null;
    /**
     * Both handles stay null if the static lookup failed, and isInitialized checks for that.
     */
    private static Constructor yuvImageConstructor;
    private static Method compressToJpeg;

    static {
      Class<?> yuvImageClazz;
      try {
        yuvImageClazz = Class.forName("android.graphics.YuvImage");
        // Looks up the constructor taking the data, format, width, height and a row-stride array.
        yuvImageConstructor = yuvImageClazz.getDeclaredConstructor(byte[].class, int.class, int.class, int.class, int[].class);
        compressToJpeg = yuvImageClazz.getDeclaredMethod("compressToJpeg", Rect.class, int.class, OutputStream.class);
      } catch (Exception e) {
        Log.e(LOGTAG, "Cannot find YuvImage constructor and/or compressToJpeg() method.", e);
      }
    }

    static private boolean isInitialized() {
      return yuvImageConstructor != null && compressToJpeg != null;
    }

    public Bitmap convertYuvToBitmap(byte[] yuv420sp, int width, int height, int cropLeftOffset, int cropTopOffset, int croppedWidth, int croppedHeight) {
      Bitmap bitmap;

      try {
        // Builds the image over the whole frame as NV21 with null strides.
        Object yuvImage = yuvImageConstructor.newInstance(yuv420sp, ImageFormat.NV21, width, height, null);
        // Rect right and bottom are exclusive, so offset plus size gives exactly the cropped area.
        Rect croppedRectangle = new Rect(cropLeftOffset, cropTopOffset, cropLeftOffset + croppedWidth, cropTopOffset + croppedHeight); 
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        compressToJpeg.invoke(yuvImage, croppedRectangle, 100, out);
        byte[] croppedImageBytes = out.toByteArray();
        bitmap = BitmapFactory.decodeByteArray(croppedImageBytes, 0, croppedImageBytes.length);
      } catch (Exception e) {
        Log.e(LOGTAG, "PostSdk8.convertYuvToBitmap() failed.", e);
        bitmap = null;
      }

      return bitmap;
    }
  }
}
