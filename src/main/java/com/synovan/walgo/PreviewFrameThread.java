package com.synovan.walgo;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.zxing.client.android.camera.CameraManager;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.YuvConverter;

/**
 * Worker thread with its own Looper that turns camera preview frames into cropped bitmaps off the
 * UI thread.
 */
final class PreviewFrameThread extends Thread {

	private static final String LOGTAG = "PreviewFrameThread";

	private static final int MIN_DIMENSION_SIZE = 80;

	private final CameraActivity mActivity;
	public Handler handler;

	PreviewFrameThread(CameraActivity activity) {
		mActivity = activity;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case R.id.save:
					save((byte[]) message.obj, message.arg1, message.arg2);
					break;
				case R.id.quit:
					// Quitting the looper lets run() return and ends the thread.
					Looper.myLooper().quit();
					break;
				}
			}
		};
		Looper.loop();
	}

	/**
	 * Save preview frame (limited to window frame) into Bitmap and send a
	 * message to CameraActivity UI thread that it succeeded.
	 * 
	 * @param data     Frame raw data
	 * @param width    Frame width
	 * @param height   Frame height
	 */
	private void save(byte[] data, int width, int height) {
		Rect framingRect = CameraManager.get().getFramingRect();
		// The preview is stopped before conversion, so only this one frame is processed.
		CameraManager.get().stopPreview();
		int framingRectWidth, framingRectHeight;
		framingRectWidth = framingRect.width();
		framingRectHeight = framingRect.height();
		// The crop is clamped to the frame, its size here and its offset below, since the framing
		// rectangle can be larger than the preview size.
		if (framingRectWidth > width) {
			framingRectWidth = width;
		}
		if (framingRectHeight > height) {
			framingRectHeight = height;
		}

		// min size validation
		if (framingRectWidth < MIN_DIMENSION_SIZE) {
			throw new IllegalArgumentException();
		}
		if (framingRectHeight < MIN_DIMENSION_SIZE) {
			throw new IllegalArgumentException();
		}
		int framingRectLeftOffset = Math.min(framingRect.left, width - framingRectWidth);
		int framingRectTopOffset = Math.min(framingRect.top, height - framingRectHeight);

		long time = System.currentTimeMillis();
		Bitmap bitmap = YuvConverter.convertYuvToBitmap(data, width, height, framingRectLeftOffset, framingRectTopOffset, framingRectWidth, framingRectHeight);
		Log.d(LOGTAG, "YUV converting time ms." + (System.currentTimeMillis() - time));
		time = System.currentTimeMillis();

		// Corner radius scales with height, for example 360 / 18 = 20 pixels.
		bitmap = ImageUtils.roundCorners(bitmap, framingRectHeight / 18);
		Log.d(LOGTAG, "roundCorners() time ms." + (System.currentTimeMillis() - time));

		Message message = Message.obtain(mActivity.handler, R.id.save_succeeded, bitmap);
		message.sendToTarget();
	}

}
