/*
 * Lists saved scan-history entries, each row showing date, content and an icon chosen by barcode
 * type, and lets the user open an entry or clear the whole history. The ScanHistory loaded in
 * onCreate is the shared state. The adapter reads it by position, and every deletion changes it,
 * saves it, notifies the adapter and refreshes the delete-all button. A single entry is removed
 * when ScanHistoryEntryActivity returns SCAN_ENTRY_DELETED with that entry.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.synovan.walgo.domain.ScanEntry;
import com.synovan.walgo.domain.ScanHistory;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.text.MessageFormat;

public class ScanHistoryListActivity extends ManagedDialogsActivity {
	private static final String LOGTAG = "ScanHistoryListActivity";

	ScanHistory scanHistory;
	/**
	 * Both icons are loaded once and shared by every row.
	 */
	Drawable barcodeImage, qrImage;

	ScanHistoryListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scan_history_list_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		

		scanHistory = new ScanHistory(this);
		// Must follow creation of scanHistory because setDeleteAll reads it.
		setDeleteAll();

		barcodeImage = getResources().getDrawable(R.drawable.tb_scan);
		qrImage = getResources().getDrawable(R.drawable.tb_links);
		adapter = new ScanHistoryListAdapter(this);
		setListAdapter(adapter);

		ListView listView = getListView();
		listView.setEmptyView(findViewById(R.id.empty));
		listView.setTextFilterEnabled(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ScanEntry scanEntry = adapter.getItem(position);
				Intent intent = new Intent(ScanHistoryListActivity.this,
						ScanHistoryEntryActivity.class);
				// The literal key equals ScanHistoryEntryActivity.SCAN_ENTRY_KEY, which that
				// screen reads.
				intent.putExtra("SCAN_ENTRY", scanEntry);
				// Started for a result so a delete made there comes back to onActivityResult.
				startActivityForResult(intent, AppConstants.ACTIVITY_ID_SCAN_ENTRY);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode
				+ ", resultCode=" + resultCode + ",  data=" + data);
		// Only delete results from the entry screen are acted on; any other result, including
		// going back, is ignored.
		if (requestCode == AppConstants.ACTIVITY_ID_SCAN_ENTRY
				&& resultCode == ScanHistoryEntryActivity.SCAN_ENTRY_DELETED) {
			ScanEntry scanEntry = (ScanEntry) data
					.getSerializableExtra(ScanHistoryEntryActivity.SCAN_ENTRY_KEY);
			// When deleteEntry returns false nothing is saved or refreshed and no toast appears.
			if (scanHistory.deleteEntry(scanEntry)) {
				scanHistory.save(this);
				super.showConfirmationToast(R.string.scan_history_entry_deleted);
				adapter.notifyDataSetChanged();
				setDeleteAll();
			}
		}
	}

	public void onDeleteAll(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_delete_scan_history_title);
		builder.setMessage(R.string.dialog_delete_scan_history_msg);
		builder.setNegativeButton(R.string.no, null);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						if (button == Dialog.BUTTON_POSITIVE) {
							// Clears, persists, then refreshes the list and hides the button, in
							// the same order as a single delete.
							scanHistory.deleteAll();
							scanHistory.save(ScanHistoryListActivity.this);
							adapter.notifyDataSetChanged();
							setDeleteAll();
						}
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the button keeps its layout space when the history is
	 * empty.
	 */
	public void setDeleteAll() {
		View deleteAllButton = findViewById(R.id.deleteAll);
		if (scanHistory.isEmpty()) {
			deleteAllButton.setVisibility(View.INVISIBLE);
		} else {
			deleteAllButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * List adapter
	 */
	private class ScanHistoryListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		/**
		 * One formatter per adapter, reused for every row.
		 */
		private MessageFormat dateFormatter = new MessageFormat(
				getResources().getString(R.string.scan_history_date));

		public ScanHistoryListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return scanHistory.size();
		}

		public ScanEntry getItem(int position) {
			return scanHistory.get(position);
		}

		public long getItemId(int position) {
			// The list position doubles as the row id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated and its child views cached in a ViewHolder tag; recycled rows
			// skip the lookups and are only rebound below.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.scan_history_item, null);
				holder = new ViewHolder();
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ScanEntry entry = getItem(position);

			holder.content.setText(entry.getContent());

			StringBuffer strBuffer = new StringBuffer(64);
			String dateText = dateFormatter.format(
					new Object[] { entry.getDate() }, strBuffer, null)
					.toString();
			holder.date.setText(dateText);

			// QR entries get the links icon; every other type gets the scan icon.
			if (entry.getType().equals(BarcodeFormat.QR_CODE.getName())) {
				holder.image.setImageDrawable(qrImage);
			} else {
				holder.image.setImageDrawable(barcodeImage);
			}

			return convertView;
		}

	}

	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	static class ViewHolder {
		TextView date;
		TextView content;
		ImageView image;
	}

}
