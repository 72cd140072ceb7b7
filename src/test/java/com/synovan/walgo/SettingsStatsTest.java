package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;

import com.synovan.walgo.domain.MenuItem;
import com.synovan.walgo.utils.DateUtils;
import com.synovan.walgo.utils.WalletStats;

import java.util.Date;

import org.json.me.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** J48, J49: the settings page turning password protection off and on, usage statistics sent with sync; SimpleUrlInvokeActivity. */
public class SettingsStatsTest extends WalletTestCase {

	/**
	 * Found by its label, not its position, so the drawer's order does not matter here.
	 */
	private static SettingsPageActivity openSettings(WalletMain main) {
		String label = main.getString(R.string.tabs_settings);
		for (int i = 0; i < main.menuAdapter.getCount(); i++) {
			if (label.equals(((MenuItem) main.menuAdapter.getItem(i)).getText())) {
				shadowOf(main.mDrawerList).performItemClick(i);
			}
		}
		return next(main, SettingsPageActivity.class);
	}

	/** Taps the protection box and answers the password confirmation with the given password; true when it was accepted. */
	private static boolean toggleProtection(SettingsPageActivity settings, String password) {
		settings.findViewById(R.id.passwordProtection).performClick();
		// The tap starts the password check for a result; it is built from that intent here, as
		// Android would.
		ShadowActivity.IntentForResult confirm = shadowOf(settings).getNextStartedActivityForResult();
		CheckPasswordActivity check = launch(CheckPasswordActivity.class, confirm.intent);
		type(check, R.id.password_field, password);
		check.checkPassword(null);
		// The check finishes only on the right password, so finishing decides the result code
		// handed back.
		boolean accepted = check.isFinishing();
		shadowOf(settings).receiveResult(confirm.intent, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		return accepted;
	}

	@Test
	public void settingsTurnsPasswordProtectionOff() {
		WalletMain main = register(newLocalNumber(), "secret1");
		SettingsPageActivity settings = openSettings(main);
		CheckBox protection = (CheckBox) settings.findViewById(R.id.passwordProtection);
		assertTrue(protection.isChecked());

		assertTrue(toggleProtection(settings, "secret1"));
		assertFalse(protection.isChecked());
		// With protection off the lock-out delay cannot be changed.
		assertFalse(settings.findViewById(R.id.lockOutDelay).isEnabled());
		assertTrue(SessionManager.getInstance().isPasswordDisabled());
		// kept so that the next start can open the wallet without asking
		assertEquals("secret1", ApplicationSettings.getInstance().getNotEncryptedPassword());
	}

	@Test
	public void protectionChangesOnlyWithTheRightPassword() {
		WalletMain main = register(newLocalNumber(), "secret1");
		SettingsPageActivity settings = openSettings(main);
		CheckBox protection = (CheckBox) settings.findViewById(R.id.passwordProtection);
		// A refused password leaves the box and the protection as they were.
		assertFalse(toggleProtection(settings, "wrong"));
		assertTrue(protection.isChecked());
		assertFalse(SessionManager.getInstance().isPasswordDisabled());

		assertTrue(toggleProtection(settings, "secret1"));
		// The second toggle turns protection back on and clears the kept plain password.
		assertTrue(toggleProtection(settings, "secret1"));
		assertTrue(protection.isChecked());
		assertFalse(SessionManager.getInstance().isPasswordDisabled());
		assertNull(ApplicationSettings.getInstance().getNotEncryptedPassword());
	}

	@Test
	public void statsGoWithSyncAndEarlierDaysArePrunedAfterIt() {
		WalletMain main = register(newLocalNumber(), "secret1");
		WalletApplication app = main.getWalletApplication();
		// counts kept from an earlier day, as a restarted app reads them back
		ApplicationSettings.getInstance().setStats("{\"20200101\":{\"wallet_open\":2}}");
		app.setWalletStats(new WalletStats());
		app.getWalletStats().walletOpen();
		String today = DateUtils.dateToyyyymmdd(new Date());
		// Waits until the earlier day has been split off and today's wallet_open is recorded.
		waitUntil(() -> app.getWalletStats().getStatsBeforeToday() != null
				&& new JSONObject(app.getWalletStats().getAllStats()).getJSONObject(today) != null);
		assertTrue(app.getWalletStats().getStatsBeforeToday().contains("20200101"));

		AlertsPushVersionTest.syncAndWait(main);
		// Sync sends the earlier day and prunes it; today's count of 1 stays and nothing remains
		// before today.
		waitUntil(() -> !ApplicationSettings.getInstance().getStats().contains("20200101"));
		assertEquals(1, new JSONObject(ApplicationSettings.getInstance().getStats()).getJSONObject(today).getLongOpt("wallet_open", 0));
		assertNull(app.getWalletStats().getStatsBeforeToday());
	}

	@Test
	public void registrationPageShownInBrowserCountsAsInvoked() {
		WalletMain main = register(newLocalNumber(), "secret1");
		// The ...PHONE_NUMBER... placeholder is replaced by the stored phone number in the URL
		// handed to WebActivity.
		main.openUrl(Config.instance().getHostUrl() + "/faq?p=...PHONE_NUMBER...", true);
		SimpleUrlInvokeActivity invoke = next(main, SimpleUrlInvokeActivity.class);
		ShadowActivity.IntentForResult browser = shadowOf(invoke).getNextStartedActivityForResult();
		assertEquals(Config.instance().getHostUrl() + "/faq?p=" + ApplicationSettings.getInstance().getPhoneNumber().getNumber(),
				browser.intent.getStringExtra(WebActivity.EXTRA_URL));
		WebActivity web = launch(WebActivity.class, browser.intent);
		web.onDone(null);
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// The browser's OK finishes the invoking activity and marks the registration page as
		// invoked.
		shadowOf(invoke).receiveResult(browser.intent, Activity.RESULT_OK, null);
		assertTrue(invoke.isFinishing());
		assertTrue(ApplicationSettings.getInstance().isRegistrationUrlInvoked());

		// a page that needs the location is not shown without one, and does not count
		ApplicationSettings.getInstance().setRegistrationUrlInvoked(false);
		main.openUrl(Config.instance().getHostUrl() + "/faq?at=...LATITUDE...", true);
		invoke = next(main, SimpleUrlInvokeActivity.class);
		ShadowActivity.IntentForResult gps = shadowOf(invoke).getNextStartedActivityForResult();
		// The ...LATITUDE... placeholder makes it ask for a location first; cancelling ends it
		// without opening the page.
		assertEquals(AppConstants.ACTIVITY_ID_GPS, gps.requestCode);
		shadowOf(invoke).receiveResult(gps.intent, Activity.RESULT_CANCELED, null);
		assertTrue(invoke.isFinishing());
		assertFalse(ApplicationSettings.getInstance().isRegistrationUrlInvoked());
		assertFalse(SessionManager.getInstance().isRegistrationUrlInvokeStarted());
	}
}
