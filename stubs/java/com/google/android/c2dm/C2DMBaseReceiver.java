// Stand-in for Google's C2DM helper library C2DMBaseReceiver: a Service that hands every intent
// started on it (startService with the push message extras) to onMessage.
package com.google.android.c2dm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class C2DMBaseReceiver extends Service {

	/** The sender account only matters to Google's servers. */
	public C2DMBaseReceiver(String senderId) {
	}

	protected abstract void onMessage(Context context, Intent intent);

	public abstract void onError(Context context, String errorId);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			onMessage(this, intent);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
