/*
 * Handles push messages delivered through the C2DM base receiver, which registers using the
 * account read from Config. Each message may carry a card count under "cards", falling back to
 * "badge", and an alert count under "alerts". Missing or non-numeric counts become zero. A
 * positive card count and a positive alert count each post an auto-cancelling notification under
 * its own fixed ID, so both can be shown at once. Tapping either notification opens WalletMain
 * through a launcher-style intent. Registration errors are only logged.
 */
package com.synovan.walgo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {

	private static final String LOGTAG = "C2DMReceiver";
    
	public C2DMReceiver() {
		// The sender account is read from the Config singleton when this receiver is constructed.
		super(Config.instance().getPushAccount());
		
		Log.d(LOGTAG, "C2DMReciever constructor");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.e(LOGTAG, "Messaging registration error: " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String cardsOnServerStr = intent.getExtras().getString("cards");
		if (cardsOnServerStr == null)
			cardsOnServerStr = intent.getExtras().getString("badge");

		String alertsOnServerStr = intent.getExtras().getString("alerts");
		Log.d(LOGTAG, "C2D message received. cardsOnServer=" + cardsOnServerStr + ", alertsOnServer=" + alertsOnServerStr);
		
		int cardsOnServer = 0;
		try {
			// parseInt throws NumberFormatException for null as well as for bad text, so "3" gives
			// 3, while "x" or an absent extra leaves 0 and posts nothing.
			cardsOnServer = Integer.parseInt(cardsOnServerStr);
		} catch (NumberFormatException e) {
			// do nothing
		}

		int alertsOnServer = 0;
		try {
			alertsOnServer = Integer.parseInt(alertsOnServerStr);
		} catch (NumberFormatException e) {
			// do nothing
		}
		
		// Zero or negative counts post no notification.
		if (cardsOnServer > 0) {
			NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.notification_icon;
			String tickerText = getString(R.string.notification_cards_ticker_msg, cardsOnServer);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			// FLAG_AUTO_CANCEL removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			CharSequence contentTitle = getString(R.string.notification_title);
			CharSequence contentText = getString(R.string.notification_cards_msg, cardsOnServer);
			PendingIntent contentIntent = createPendingIntent();

			notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
			
			// A fixed ID makes each new card notification replace the previous one instead of
			// stacking.
			notificationMgr.notify(AppConstants.C2DM_NOTIFICATION_ID_CARDS, notification);
		}

		if (alertsOnServer > 0) {
			NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int icon = R.drawable.notification_icon;
			String tickerText = getString(R.string.notification_alerts_ticker_msg, alertsOnServer);
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			CharSequence contentTitle = getString(R.string.notification_title);
			// Unlike the card text, the alert text takes no count; the count appears only in the
			// ticker.
			CharSequence contentText = getString(R.string.notification_alerts_msg);
			PendingIntent contentIntent = createPendingIntent();

			notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);
			
			notificationMgr.notify(AppConstants.C2DM_NOTIFICATION_ID_ALERTS, notification);
		}
	}
	
	private PendingIntent createPendingIntent() {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is needed to start an activity from a non-activity context; combined with
		// MAIN/LAUNCHER, RESET_TASK_IF_NEEDED brings the app forward as if it had been opened from
		// the launcher.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		notificationIntent.setComponent(new ComponentName(this, WalletMain.class));
		// Both notifications build equal intents with request code 0, so they share the same
		// PendingIntent.
		return PendingIntent.getActivity(this, 0, notificationIntent, 0);
	}

}
