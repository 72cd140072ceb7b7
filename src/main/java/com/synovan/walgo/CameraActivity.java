package com.synovan.walgo;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.client.android.camera.CameraManager;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.io.IOException;

/**
 * Camera preview that takes one picture of the framing rectangle. The picture is handed to the
 * caller through WalletApplication.setTmpBitmap, and the activity finishes with RESULT_OK.
 */
public class CameraActivity extends ManagedDialogsActivity implements SurfaceHolder.Callback {

	private static final String LOGTAG = "CameraActivity";

	private PreviewFrameThread previewFrameThread;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume opens the camera at once
	 * when the surface outlived the pause.
	 */
	private boolean hasSurface;

	/**
	 * Receives the cropped picture from PreviewFrameThread on the UI thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case R.id.save_succeeded:
				Log.d(LOGTAG, "picture taken");
				((WalletApplication) getApplication()).setTmpBitmap((Bitmap) message.obj);
				finish(RESULT_OK);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_view);
		// Preview frames are landscape, and the framing rectangle is given in their coordinates.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		CameraManager.init(getApplication());

		// One worker thread for each instance of this screen, running until onDestroy sends it the
		// quit message.
		previewFrameThread = new PreviewFrameThread(this);
		previewFrameThread.start();

		findViewById(R.id.takePicture).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The frame goes to the worker thread, which crops it and answers on handler.
				CameraManager.get().requestPreviewFrame(previewFrameThread.handler, R.id.save);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// The camera is opened once the surface exists; until then surfaceCreated is awaited.
		if (hasSurface) {
			initCamera(surfaceHolder);
		} else {
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is given up on every pause and reopened by onResume. The preview is stopped
		// before the driver is closed.
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The quit message is queued behind any frame message already sent, so a pending frame is
		// handled first.
		Message.obtain(previewFrameThread.handler, R.id.quit).sendToTarget();
	}

	private void initCamera(SurfaceHolder surfaceHolder) {
		try {
			CameraManager.get().openDriver(surfaceHolder);
			CameraManager.get().startPreview();
		} catch (IOException e) {
			Log.e(LOGTAG, "Failed to open camera", e);
			showErrorToast(R.string.camera_unavailable);
			// The caller gets RESULT_CANCELED and no picture.
			finish(RESULT_CANCELED);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against opening the driver twice for the same surface.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume registers for surfaceCreated again instead of opening the camera.
		hasSurface = false;
	}
}
