// Stand-in for the ZXing Barcode Scanner's CameraManager: there is no camera, so the "preview" is
// the picture named by the system property walgo.camera.image (else walgo.scan.image), handed out
// as one NV21 frame per requestPreviewFrame, the way the camera's preview callback does.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;

public final class CameraManager {

	private static final String LOGTAG = "CameraManager";

	private static CameraManager cameraManager;

	private boolean previewing;

	public static void init(Context context) {
		get();
	}

	public static synchronized CameraManager get() {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
		return cameraManager;
	}

	private CameraManager() {
	}

	public void openDriver(SurfaceHolder holder) throws IOException {
		if (picture() == null) {
			throw new IOException("No camera picture configured");
		}
	}

	public void closeDriver() {
		previewing = false;
	}

	public void startPreview() {
		previewing = true;
	}

	public void stopPreview() {
		previewing = false;
	}

	/**
	 * Sends one frame to the handler as message what with arg1 = width, arg2 = height and obj = the
	 * NV21 bytes; nothing is sent while the preview is stopped or no picture is configured.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		Bitmap picture = picture();
		if (!previewing || picture == null) {
			Log.d(LOGTAG, "No preview frame: previewing=" + previewing);
			return;
		}
		handler.obtainMessage(what, picture.getWidth(), picture.getHeight(), toNv21(picture)).sendToTarget();
	}

	/** The whole picture is the viewfinder; null without a picture, like the real one without a camera. */
	public Rect getFramingRect() {
		Bitmap picture = picture();
		return picture == null ? null : new Rect(0, 0, picture.getWidth(), picture.getHeight());
	}

	/** Cropped to even sides, as NV21 shares each chroma sample among 2x2 pixels. */
	private static Bitmap picture() {
		String path = System.getProperty("walgo.camera.image", System.getProperty("walgo.scan.image"));
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) {
			return null;
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() & ~1, bitmap.getHeight() & ~1);
	}

	private static byte[] toNv21(Bitmap picture) {
		int width = picture.getWidth();
		int height = picture.getHeight();
		int[] argb = new int[width * height];
		picture.getPixels(argb, 0, width, 0, 0, width, height);
		byte[] yuv = new byte[width * height * 3 / 2];
		int uv = width * height;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int p = argb[y * width + x];
				int r = (p >> 16) & 0xff;
				int g = (p >> 8) & 0xff;
				int b = p & 0xff;
				yuv[y * width + x] = (byte) clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
				if ((y & 1) == 0 && (x & 1) == 0) {
					yuv[uv++] = (byte) clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
					yuv[uv++] = (byte) clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
				}
			}
		}
		return yuv;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
