/*
 * Launches the ZXing capture activity to scan a barcode, records each successful scan in the scan
 * history, then opens the embedded browser on a URL built from this activity's EXTRA_URL template
 * with the scanned code substituted in. A scan starts automatically on a fresh start and again
 * whenever the scan-again button is pressed. The contents and format fields survive recreation
 * through the instance-state bundle and are shown by display(). Any result for the scan request
 * code finishes the activity, whether the scan succeeded or was cancelled.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.synovan.walgo.domain.ScanEntry;
import com.synovan.walgo.domain.ScanHistory;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class BarcodeScanActivity extends ManagedDialogsActivity {

	private static final String LOGTAG = "BarcodeScanActivity";
	
	public static final String EXTRA_URL = "URL";

	/**
	 * onActivityResult compares against this value to recognise results from startScan's launch;
	 * results with any other request code are ignored.
	 */
	private static final int START_SCAN_REQUEST_CODE = AppConstants.ACTIVITY_ID_SCAN;

	/**
	 * Last barcode text and its format name, written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	String contents;
	String format;

	@Override
	protected void registerDialogs() {
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		super.setContentView(R.layout.barcode_scan_view);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		super.setTitle(R.string.scan_barcode_title);

		final Button scanAgain = (Button) findViewById(R.id.scanAgain);
		scanAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
			}
		});
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);

	    // Scan only on a fresh start; when recreated with saved state, onRestoreInstanceState
	    // redisplays the earlier values instead of launching a second capture.
	    if (savedInstanceState == null)
	    	startScan();
	    
	    Log.d(LOGTAG, "onPostCreate()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("contents", contents);
		outState.putString("format", format);
		
		Log.d(LOGTAG, "onSaveInstanceState()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOGTAG, "onRestoreInstanceState()");
		
		super.onRestoreInstanceState(savedInstanceState);

		// Keys match those written in onSaveInstanceState; a missing key yields null, which
		// display() shows as empty text.
		contents = savedInstanceState.getString("contents");
		format = savedInstanceState.getString("format");
		
		display();
	}
	
	private void display() {
		
		final TextView value = (TextView) findViewById(R.id.barcodeValue);
		value.setText(contents != null ? contents : "");
		
		final TextView type = (TextView) findViewById(R.id.barcodeType);
		type.setText(format != null ? format : "");
		
		// show 'scan again' button
		final Button scanAgain = (Button) findViewById(R.id.scanAgain);
		// GONE rather than INVISIBLE, so the hidden button takes no layout space while there are
		// no contents.
		scanAgain.setVisibility(contents != null ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Return this activity when configuration changes (e.g. by device
	 * rotation).
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return this;
	}


	/** Request a barcode scan by launching the ZXing capture activity */
	private void startScan() {
		Intent intent = new Intent(this, CaptureActivity.class);
		startActivityForResult(intent, START_SCAN_REQUEST_CODE);
	}

	/** Handle results returned to this Activity */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode +
				", resultCode=" + resultCode + ",  data=" + intent);

		if (requestCode == START_SCAN_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				
				// The URL template comes from the intent that started this activity, not from the
				// scan result.
				String invokedUrl = getIntent().getStringExtra(EXTRA_URL);
				
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				// ScanEntry receives the template before the placeholder is substituted.
				ScanEntry scanResult = new ScanEntry(format, contents, new Date(), invokedUrl);
				ScanHistory scanHistory = new ScanHistory(this);
				scanHistory.addEntry(scanResult);
				scanHistory.save(BarcodeScanActivity.this);
				
				// Every occurrence of the placeholder is replaced with the form-encoded scan text,
				// e.g. "A B&C" becomes "A+B%26C"; null contents insert an empty string.
				invokedUrl = invokedUrl.replace("...SCANCODE...", encodeScanCode(contents));
				
				Log.d(LOGTAG, "URL = " + invokedUrl);
				
				super.invokeEmbeddedBrowser(invokedUrl, null);
			}
			// Runs for both OK and cancelled results, so control returns to the caller rather than
			// staying on this screen.
			finish();
		}
	}

	private static String encodeScanCode(final String value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this only wraps a checked
			// exception that is not expected to occur.
			throw new IllegalStateException(e);
		}
	}

}
