package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.http.SyncTask;
import com.synovan.walgo.ui.AlertListItemWrapper;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** J45, J46, J47: alerts from sync viewed and deleted, push messages as status-bar notifications, the new-version prompt. */
public class AlertsPushVersionTest extends WalletTestCase {

	/**
	 * A sync has usually run already, so waiting only for a non-null date would return at once;
	 * the date must differ from the one read before this sync started.
	 */
	static void syncAndWait(WalletMain main) {
		Date before = ApplicationSettings.getInstance().getLastSyncInDate();
		WalletApplication app = main.getWalletApplication();
		app.sync();
		// The new SyncTask is only a probe for findTask. Both the date change and the absence of a
		// queued sync must hold before the main looper is drained, so completion handlers run.
		waitUntil(() -> ApplicationSettings.getInstance().getLastSyncInDate() != null
				&& !ApplicationSettings.getInstance().getLastSyncInDate().equals(before)
				&& app.getTaskManagerService().findTask(new SyncTask(app)) == null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drains what the activity started and returns the last intent for the given screen, or null. */
	static Intent started(Activity from, Class<?> type) {
		// Keeps the first matching intent but drains all the rest, so a later call sees only
		// intents started after this one.
		Intent found = null;
		for (Intent i = shadowOf(from).getNextStartedActivity(); i != null; i = shadowOf(from).getNextStartedActivity()) {
			if (found == null && i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
				found = i;
			}
		}
		return found;
	}

	/** From the card list's alert row to the alert's own view. */
	private static AlertViewActivity openWelcomeAlert(WalletMain main) {
		main.gotoCards();
		CardsPageActivity cards = next(main, CardsPageActivity.class);
		ListView list = cards.getListView();
		// Clicks every alert row; the tests hold exactly one alert, so this is a single click.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof AlertListItemWrapper) {
				shadowOf(list).performItemClick(i);
			}
		}
		AlertsPageActivity alerts = next(cards, AlertsPageActivity.class);
		// a category header, then the alert
		assertEquals(2, alerts.getListView().getAdapter().getCount());
		shadowOf(alerts.getListView()).performItemClick(1);
		return next(alerts, AlertViewActivity.class);
	}

	@Test
	public void alertFromSyncIsShownAndDeleted() {
		WalletMain main = register(newLocalNumber(), "secret1");
		syncAndWait(main);
		assertEquals(1, CardManager.getInstance().getVisibleAlerts().size());
		AlertViewActivity view = openWelcomeAlert(main);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) shown.findViewById(R.id.text)).getText().toString().startsWith("Welcome to Walgo!"));

		// The negative button asks for confirmation; the positive button of that confirmation
		// deletes the alert.
		shown.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
		assertTrue(CardManager.getInstance().getVisibleAlerts().isEmpty());
	}

	@Test
	public void closedAlertStaysViewedAndDeletedAlertDoesNotComeBack() {
		WalletMain main = register(newLocalNumber(), "secret1");
		syncAndWait(main);
		Alert welcome = CardManager.getInstance().getVisibleAlerts().get(0);
		assertFalse(welcome.isViewed());
		AlertViewActivity view = openWelcomeAlert(main);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
		assertTrue(CardManager.getInstance().getAlert(welcome.getHostId()).isViewed());
		assertEquals(1, CardManager.getInstance().getVisibleAlerts().size());

		view = openWelcomeAlert(main);
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		shown.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// declining the confirmation keeps the alert
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.isFinishing());
		assertEquals(1, CardManager.getInstance().getVisibleAlerts().size());
		// The alert dialog is still usable after the confirmation is declined, so deleting can be
		// asked again.
		shown.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(CardManager.getInstance().getVisibleAlerts().isEmpty());
		// the hidden alert is still reported as held, so the next sync does not deliver it again
		syncAndWait(main);
		assertTrue(CardManager.getInstance().getVisibleAlerts().isEmpty());
	}

	@Test
	public void pushMessageShowsCardAndAlertNotifications() {
		Intent message = new Intent().putExtra("cards", "3").putExtra("alerts", "2");
		// Flags 0, start id 1; the message extras carry the counts as strings.
		Robolectric.buildService(C2DMReceiver.class, message).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(2, notifications.size());
		// Id 1 is the cards notification and id 2 the alerts one, as the asserts show.
		Notification cards = notifications.getNotification(1);
		assertTrue(cards.tickerText.toString().contains("3"));
		assertTrue((cards.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(WalletMain.class.getName(), shadowOf(cards.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(notifications.getNotification(2).tickerText.toString().contains("2"));
	}

	@Test
	public void pushCountsFallBackToBadgeAndIgnoreBadNumbers() {
		// With no "cards" extra, "badge" gives the card count; "many" is not a number, so no alert
		// notification is made.
		Intent message = new Intent().putExtra("badge", "4").putExtra("alerts", "many");
		Robolectric.buildService(C2DMReceiver.class, message).create().startCommand(0, 1);
		ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		assertTrue(notifications.getNotification(1).tickerText.toString().contains("4"));

		// A zero count adds nothing; the shadow still holds the one notification from before.
		Robolectric.buildService(C2DMReceiver.class, new Intent().putExtra("cards", "0")).create().startCommand(0, 2);
		assertEquals(1, notifications.size());
	}

	private static void installedVersion(String versionName) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Changes the version name the app reads for its own package; it stays set for the later
		// syncs in the test.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
	}

	@Test
	public void olderWalletIsOfferedOrRequiredANewVersion() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		// the server's current version is 6.0.0, its minimum 5.0.0; this build is 6.0.0
		syncAndWait(main);
		assertNull(started(main, NewVersionActivity.class));

		// 5.8.0 is below the current 6.0.0 but not below the minimum 5.0.0, so the prompt is
		// optional; the default true makes a missing extra fail.
		installedVersion("5.8.0");
		syncAndWait(main);
		Intent offer = started(main, NewVersionActivity.class);
		assertNotNull(offer);
		assertFalse(offer.getBooleanExtra("required", true));
		NewVersionActivity later = launch(NewVersionActivity.class, offer);
		later.findViewById(R.id.negativeButton).performClick();
		assertTrue(later.isFinishing());

		// 4.9.3 is below the minimum, so the update is required; here the default is false.
		installedVersion("4.9.3");
		syncAndWait(main);
		Intent required = started(main, NewVersionActivity.class);
		assertTrue(required.getBooleanExtra("required", false));
		NewVersionActivity update = launch(NewVersionActivity.class, required);
		update.findViewById(R.id.positiveButton).performClick();
		Intent install = shadowOf(update).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Config.instance().getInstallUrl(), install.getDataString());
	}
}
