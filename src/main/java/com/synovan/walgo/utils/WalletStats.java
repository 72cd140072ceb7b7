/*
 * Counts app events per day in a nested JSON tree and keeps it in ApplicationSettings. The tree
 * runs day key, then event name, then optional program id and URL tag, down to a numeric count.
 * Each public event method checks its arguments and calls increment. Every change runs on a new
 * background thread that holds the lock on the shared stats object, updates the tree and writes
 * the whole JSON back to settings. The getters and deleteStatsBeforeToday let callers read earlier
 * days' data and then drop it, leaving only today's key.
 */
package com.synovan.walgo.utils;

import android.util.Log;

import com.synovan.walgo.ApplicationSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.me.JSONObject;

public class WalletStats {
	private static final String LOGTAG = "WalletStats";
	
	/**
	 * Root of the tree, keyed by the string from today(). Every reader and writer synchronizes on
	 * this object, so it must never be replaced after construction.
	 */
	private JSONObject stats;
	

	/**
	 * Time of the previous walletOpen call. It starts at 0, so the first call in a process always
	 * counts.
	 */
	private long walletOpenLastReported = 0;
	private static final long MIN_INTERVAL_TO_REPORT_WALLET_OPEN = 10L * 60L * 1000L;
	
	public WalletStats() {
		String statsString = ApplicationSettings.getInstance().getStats();
		// A missing or unparsable saved string starts an empty tree instead of failing
		// construction.
		if (statsString != null) {
			try {
				stats = new JSONObject(statsString);
			} catch (Exception e) {
				stats = new JSONObject();
			}
		} else {
			stats = new JSONObject();
		}
	}
	
	public void walletOpen(){
		long now = new Date().getTime();
		// The timestamp is reset on every call, counted or not. Opens closer together than 10
		// minutes keep pushing the window forward, and only an open after a 10-minute gap is
		// counted.
		if(now - walletOpenLastReported > MIN_INTERVAL_TO_REPORT_WALLET_OPEN){
			increment(new String[]{today(),"wallet_open"});
		}
		walletOpenLastReported = now;
	}
	
	public void webLink(long programId, String urlTag){
		if(programId > 0 && StringUtils.hasLength(urlTag)){
			increment(new String[]{today(),"wl_click", Long.toString(programId), urlTag});
		}
	}
	public void dynaLink(long programId, String urlTag){
		if(programId > 0 && StringUtils.hasLength(urlTag)){
			increment(new String[]{today(),"dd_click", Long.toString(programId), urlTag});
		}
	}
	public void rewardUse(long programId){
		if (programId > 0) {
			increment(new String[]{today(),"reward_use", Long.toString(programId)});
		}
	}
	public void cardView(long programId){
		if (programId > 0) {
			increment(new String[]{today(),"card_view", Long.toString(programId)});
		}
	}
	public String getAllStats(){
		synchronized (stats) {
			today();
			JSONObject jsonResult = new JSONObject();
			// Copies only the top-level entries. A tree with no days gives null rather than "{}".
			for (String key : stats.keys()) {
				jsonResult.put(key, stats.get(key));
			}
			return jsonResult.length() > 0 ? jsonResult.toString() : null;
		}
	}

	public String getStatsBeforeToday(){
		synchronized (stats) {
			String today = today();
			JSONObject jsonResult = new JSONObject();
			for (String key : stats.keys()) {
				// Compares whole day keys, so any key other than today's is returned, older or
				// not.
				if (!today.equals(key)) {
					jsonResult.put(key, stats.get(key));
				}
			}
			return jsonResult.length() > 0 ? jsonResult.toString() : null;
		}
	}
	public void deleteStatsBeforeToday(){
		new Thread(){
			public void run() {
				synchronized (stats) {
					int initKeyCount = stats.length();
					String today = today();
					// Keys are gathered first and removed afterwards, so the tree is not changed
					// while its keys are being iterated.
					ArrayList<String> toDelete = new ArrayList<String>();
					
					for (String key : stats.keys()) {
						if (!today.equals(key)) {
							toDelete.add(key);
						}
					}
					Iterator<String> delKeys = toDelete.iterator();
					while (delKeys.hasNext()) {
						stats.remove(delKeys.next());
					}
					// Settings are rewritten only when at least one key was actually removed.
					if (initKeyCount > stats.length()) {
						String statsString = stats.toString();
						ApplicationSettings.getInstance().setStats(statsString);
						Log.d(LOGTAG, "-:" + statsString);
					}
				}
			}
		}.start();
	}
	private String today(){
		return DateUtils.dateToyyyymmdd(new Date());
	}

	/**
	 * Each call gets its own thread, so the caller never blocks. Counts from concurrent calls are
	 * all kept because the whole update and save run under the lock.
	 */
	private void increment(final String[] path){
				new Thread(){
					public void run() {
						synchronized (stats) {
							doIncrement(stats, path, 0);
							String statsString = stats.toString();
							ApplicationSettings.getInstance().setStats(statsString);
							Log.d(LOGTAG, "+:" + statsString);
						}
					}
				}.start();
	}
	/**
	 * Walks the path recursively and creates missing objects on the way. For {day, "card_view",
	 * "42"}, the code creates day and then card_view if they are absent, then reads leaf "42" with
	 * 0 as the fallback and stores 1.
	 */
	private void doIncrement(JSONObject jsObject, String[] path, int idx){
		if(idx == (path.length - 1)){
			long value = jsObject.getLongOpt(path[path.length - 1], 0);
			value++;
			jsObject.put(path[idx], value);
		}else{
			String key = path[idx];
			JSONObject nextObject = jsObject.getJSONObject(key);
			
			// A null result is treated as an absent branch, and a new empty object is attached
			// under the key.
			if(nextObject == null){
				nextObject = new JSONObject();
				jsObject.put(key, nextObject);
			}
			doIncrement(nextObject, path, idx + 1);
		}
		
	}
}
