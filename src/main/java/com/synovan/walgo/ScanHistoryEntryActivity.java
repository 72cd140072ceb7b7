/*
 * Shows one scan-history entry taken from the launching intent's SCAN_ENTRY extra, with its
 * formatted date, scrollable content and type. From here the user can open the entry, share its
 * content by email or SMS, or delete it. Deleting does not touch storage: after confirmation the
 * activity finishes with SCAN_ENTRY_DELETED and the same entry in the result, leaving removal to
 * the caller.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.synovan.walgo.domain.ScanEntry;

import java.text.MessageFormat;

public class ScanHistoryEntryActivity extends DynamicLinksActivity {
	private static final String LOGTAG = "ScanHistoryEntryActivity";
	/**
	 * Result code for a confirmed delete; ScanHistoryListActivity.onActivityResult checks for it.
	 */
	public static final int SCAN_ENTRY_DELETED = 10001;
	/**
	 * Extra key for both the incoming entry and the entry returned on delete.
	 */
	public static final String SCAN_ENTRY_KEY = "SCAN_ENTRY";

	ScanEntry scanEntry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scan_history_entry_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		scanEntry = (ScanEntry) getIntent().getSerializableExtra(
				SCAN_ENTRY_KEY);

		// The resource pattern receives the entry's date as its only argument.
		MessageFormat dateFormatter = new MessageFormat(getResources()
				.getString(R.string.scan_history_date));

		StringBuffer strBuffer = new StringBuffer(64);
		String dateText = dateFormatter.format(
				new Object[] { scanEntry.getDate() }, strBuffer, null)
				.toString();

		TextView date = (TextView) findViewById(R.id.date);
		date.setText(dateText);

		TextView content = (TextView) findViewById(R.id.content);
		content.setMovementMethod(new ScrollingMovementMethod());
		content.setText(scanEntry.getContent());

		TextView type = (TextView) findViewById(R.id.type);
		type.setText(scanEntry.getType());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means this screen shows no options menu.
		return false;
	}

	public void onDelete(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_delete_scan_history_entry_title);
		builder.setMessage(R.string.dialog_delete_scan_history_entry_msg);
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						if (button == Dialog.BUTTON_POSITIVE) {
							Intent result = new Intent();
							// The result carries the entry read again from the incoming intent, so
							// the caller gets back the object it passed in.
							result.putExtra(
									SCAN_ENTRY_KEY,
									getIntent().getSerializableExtra(
											SCAN_ENTRY_KEY));
							finish(SCAN_ENTRY_DELETED, result);
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public void onOpen(View view) {
		// QR content goes through processWebLink; other formats open their resolved URL in a
		// browser only when one exists, otherwise the tap does nothing.
		if (scanEntry.getType().equals(BarcodeFormat.QR_CODE.getName())) {
			String resolvedUrl = scanEntry.getContent();
			super.processWebLink(resolvedUrl, null);
		} else {
			String resolvedUrl = scanEntry.getResolvedUrl();
			if (resolvedUrl != null) {
				super.invokeBrowser(resolvedUrl);
			}
		}
	}

	public void onSendEmail(View view) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.scan_history_email_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				scanEntry.getContent());
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.tell_a_friend_email_intent_chooser)));
	}

	public void onSendSms(View view) {
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		// The SMS body is the subject string followed directly by the content, with no separator
		// added.
		smsIntent.putExtra("sms_body",
				getString(R.string.scan_history_sms_subject) +
						scanEntry.getContent());
		smsIntent.setType("vnd.android-dir/mms-sms");
		startActivity(smsIntent);
	}
}
