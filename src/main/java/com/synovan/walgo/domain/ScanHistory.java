/*
 * Keeps a newest-first list of at most 50 scan entries, stored as a JSON array in a private app
 * file. The constructor loads the file; addEntry, deleteEntry and deleteAll change only the
 * in-memory list, so save must be called to keep changes. The static delete removes the file
 * without touching any list already loaded.
 */
package com.synovan.walgo.domain;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.me.JSONArray;
import org.json.me.JSONException;

public class ScanHistory {
	private static final String LOGTAG = "ScanHistory";
	private static final String FILE_NAME = "scanHistory";
	private static final int MAX_ENTRIES = 50;
	
	private ArrayList<ScanEntry> scanEntries = new ArrayList<>();

	public ScanHistory(Context context) {
		super();
		load(context);
	}

	/**
	 * Reads the whole file in 1 KB chunks and decodes it as UTF-8; any failure, including a
	 * missing file, is logged and yields null, which load treats as an empty history.
	 */
	private String readFile(Context context) {
		String content = null;
		try (FileInputStream fin = context.openFileInput(FILE_NAME)) {
			ByteArrayOutputStream bar = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024]; 
			int count;
			while ((count = fin.read(chunk)) > 0) { 
			  bar.write(chunk,0,count);
			}
			content = bar.toString("UTF-8");
		} catch (Exception e) {
			Log.d(LOGTAG, "Failed to read scan history", e);
		}
		return content;
	}
	
	private void load(Context context) {
		// Entries are added one by one, so a malformed element stops parsing but keeps the entries
		// read before it.
		scanEntries.clear();
		String json = readFile(context);
		if (json != null) {
			try {
				JSONArray jsArray = new JSONArray(json);
				for (int i = 0; i < jsArray.length(); i++) {
					scanEntries.add(new ScanEntry(jsArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				Log.e(LOGTAG, "Failed to parse scan histroy", e);
			}
		}
	}

	public void addEntry(ScanEntry scanEntry) {
		// Inserts at the front, so adding a 51st entry drops the oldest, last element.
		scanEntries.add(0, scanEntry);
		if (scanEntries.size() > MAX_ENTRIES) {
			scanEntries.remove(scanEntries.size() - 1);
		}
	}

	public boolean deleteEntry(ScanEntry scanEntry) {
		return scanEntries.remove(scanEntry);
	}
	
	public void save(Context context) {
		JSONArray jsonArray = new JSONArray();
		for (ScanEntry se : scanEntries) {
			jsonArray.put(se.toJSON());
		}
		// MODE_PRIVATE replaces the file's contents with the current list.
		try (FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			fos.write(jsonArray.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e(LOGTAG, "Failed to save scan history", e);
		}		
	}

	public int size() {
		return scanEntries.size();
	}
	
	public ScanEntry get(int position) {
		return scanEntries.get(position);
	}

	public boolean isEmpty() {
		return scanEntries.isEmpty();
	}

	public void deleteAll() {
		scanEntries.clear();
	}
	
	public static void delete(Context context) {
		context.deleteFile(FILE_NAME);
	}
}
