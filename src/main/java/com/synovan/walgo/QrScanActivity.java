/*
 * Starts from one of three entry points (a URL in the intent, a parent program id, or a camera
 * scan) and hands the result to the inherited web-link handling. onPostCreate picks the entry
 * point, and hasStarted, saved and restored across recreation, keeps a recreated activity from
 * starting again. A scan that yields QR text goes through processUrl, which records history and
 * then calls processWebLink. Any other scan result shows a wrong-format dialog whose positive
 * button rescans. Unrecognized content shows the URL in a dialog, and closing that dialog finishes
 * the activity.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.synovan.walgo.domain.ScanEntry;
import com.synovan.walgo.domain.ScanHistory;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericYesNoDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;

import java.util.Date;
import java.util.HashMap;

public class QrScanActivity extends DynamicLinksActivity {
	private static final String LOGTAG = "QrScanActivity";
	static final String URL_PARAM = "url";
	static final String PARENT_CARD_PROGRAM_ID = "parentCardProgramId";
	private String url;
	private boolean hasStarted;

	@Override
	protected void registerDialogs() {
		registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_QR_SCAN_WRONG_FORMAT, R.string.scan_qr_title, R.string.scan_qr_wrong_format_mgs));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity keeps the URL it last scanned or received, because onPostCreate
		// reads the intent extra only when there is no saved state.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString(URL_PARAM);
		}
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.d(LOGTAG, "onPostCreate()");
		if (savedInstanceState == null) {
			url = getIntent().getStringExtra(URL_PARAM);

			if (url != null) {
				processUrl();
 			// Marking the start here makes the check below skip both the reward request and the
 			// scanner.
 			hasStarted = true;
 		}
		}

 	// onRestoreInstanceState runs before onPostCreate, so after recreation this sees the restored
 	// flag and does not relaunch the scanner.
 	if (!hasStarted) {
 		// A missing extra gives 0, so only a positive id requests rewards; 0 or a negative id
 		// opens the scanner.
 		long programId = getIntent().getLongExtra(PARENT_CARD_PROGRAM_ID, 0L);
 		if (programId > 0 ) {
 			requestChildRewards(programId);
 		} else {
 			startScan();
 		}
			hasStarted = true;
 	}
	}

	/**
	 * Bypasses scanning by passing handleQrTagParams a map of action request_reward and the parent
	 * id, for example parent_id "42" for id 42.
	 */
	private void requestChildRewards(long parentProgramId) {
		HashMap<String, String> params = new HashMap<>();
		params.put("action", "request_reward");
		params.put("parent_id", Long.toString(parentProgramId));

		handleQrTagParams(params);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOGTAG, "onSaveInstanceState()");
		outState.putBoolean("hasStarted", hasStarted);
		outState.putString(URL_PARAM, url);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LOGTAG, "onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);

		hasStarted = savedInstanceState != null && savedInstanceState.getBoolean("hasStarted", false);
	}

	private void startScan() {
		startActivityForResult(new Intent(this, CaptureActivity.class), AppConstants.ACTIVITY_ID_SCAN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);

		if (requestCode == AppConstants.ACTIVITY_ID_SCAN) {
			if (resultCode == RESULT_OK) {
				// Stored in the field so the unrecognized-tag dialog can show it and
				// onSaveInstanceState keeps it.
				url = data.getStringExtra("SCAN_RESULT");
				final String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");

				Log.d(LOGTAG, "SCAN_RESULT_FORMAT=" + scanFormat + ", SCAN_RESULT=" + url);

				// Only QR_CODE results with non-empty text are processed; another barcode format
				// or an empty result shows the wrong-format dialog.
				if (BarcodeFormat.QR_CODE.toString().equals(scanFormat) && !TextUtils.isEmpty(url)) {
					processUrl();
				} else {
					showDialog(Dialogs.DIALOG_ID_QR_SCAN_WRONG_FORMAT);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Log.d(LOGTAG, "Scan canceled");
				finish();
			}
		} else if (requestCode == AppConstants.ACTIVITY_ID_GPS && resultCode != RESULT_OK) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void processUrl() {
		// History is written before the link is processed.
		addScanHistoryEntry(url);

		super.processWebLink(url, null);
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int button) {
		if (dialog.getDialogId() == Dialogs.DIALOG_ID_QR_SCAN_WRONG_FORMAT) {
			if (button == DialogInterface.BUTTON_POSITIVE) {
				Log.d(LOGTAG, "re-starting scanner");
				startScan();
			} else {
				Log.d(LOGTAG, "Scan cancelled");
				finish();
			}
		} else if (dialog.getDialogId() == Dialogs.DIALOG_ID_UNRECOGNIZED_TAG) {
			finish();
		} else {
			super.dialogFinished(dialog, button);
		}
	}

	@Override
	protected void onUnrecognizedContent() {
		showDialog(Dialogs.DIALOG_ID_UNRECOGNIZED_TAG);
	}

	public void addScanHistoryEntry(String content) {
		// QR tags and URLs containing substitution parameters are not written to history.
		if (isShouldRecordToHistory(content)) {
			ScanEntry scanEntry = new ScanEntry(BarcodeFormat.QR_CODE.getName(), content, new Date(), null);
			ScanHistory scanHistory = new ScanHistory(this);
			scanHistory.addEntry(scanEntry);
			scanHistory.save(this);
		}
	}

	private boolean isShouldRecordToHistory(String url) {
		return !isQrTag(url) && !containsSubstitutionParameters(url);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == Dialogs.DIALOG_ID_UNRECOGNIZED_TAG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.scan_qr_tag_not_recognized);
			// The URL view is added only when a URL is known; otherwise the dialog shows just its
			// title.
			if (url != null) {
				final TextView urlTextView = new TextView(this);
				urlTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				urlTextView.setTextColor(Color.WHITE);
				urlTextView.setText(url);
				builder.setView(urlTextView);
			}
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// OK and cancel both end the activity through processingCompleted.
					processingCompleted();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					processingCompleted();
				}
			});
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The unrecognized-tag dialog is fully built in onCreateDialog, so super's preparation is
		// not applied to it.
		if (id != Dialogs.DIALOG_ID_UNRECOGNIZED_TAG) {
			super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void processingCompleted() {
		finish();
	}
}
