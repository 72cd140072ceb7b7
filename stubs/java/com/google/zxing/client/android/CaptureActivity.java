// Stand-in for the ZXing Barcode Scanner's CaptureActivity: there is no camera, so it decodes the
// picture named by the system property walgo.scan.image with zxing core and finishes as the
// scanner does (RESULT_OK with SCAN_RESULT and SCAN_RESULT_FORMAT, or RESULT_CANCELED).
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;

public class CaptureActivity extends Activity {

	private static final String LOGTAG = "CaptureActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Result result = decode(System.getProperty("walgo.scan.image"));
		if (result == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent("com.google.zxing.client.android.SCAN");
			data.putExtra("SCAN_RESULT", result.getText());
			data.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private static Result decode(String path) {
		Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			Log.d(LOGTAG, "Nothing to scan: " + path);
			return null;
		}
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap))), hints);
		} catch (ReaderException e) {
			Log.d(LOGTAG, "No barcode found in " + path);
			return null;
		}
	}

	private static final class BitmapLuminanceSource extends LuminanceSource {
		private final byte[] luminances;

		BitmapLuminanceSource(Bitmap bitmap) {
			super(bitmap.getWidth(), bitmap.getHeight());
			int[] pixels = new int[getWidth() * getHeight()];
			bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
			luminances = new byte[pixels.length];
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				luminances[i] = (byte) ((((p >> 16) & 0xff) + 2 * ((p >> 8) & 0xff) + (p & 0xff)) >> 2);
			}
		}

		@Override
		public byte[] getRow(int y, byte[] row) {
			if (row == null || row.length < getWidth()) {
				row = new byte[getWidth()];
			}
			System.arraycopy(luminances, y * getWidth(), row, 0, getWidth());
			return row;
		}

		@Override
		public byte[] getMatrix() {
			return luminances;
		}
	}
}
