package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J12: password change, password protection and lock-out delay in the settings. */
public class SettingsPasswordTest extends PasswordTestSupport {

	/** Opens the settings from the drawer of the menu screen. */
	private SettingsPageActivity openSettings() {
		ProfileViewActivity menu = launch(ProfileViewActivity.class, new Intent(main, ProfileViewActivity.class));
		ListView drawer = (ListView) menu.findViewById(R.id.left_drawer);
		// The settings entry is taken as the second-to-last drawer row, so a change in the
		// drawer's order breaks this.
		drawer.performItemClick(null, drawer.getAdapter().getCount() - 2, 0);
		return next(menu, SettingsPageActivity.class);
	}

	/** Confirms the current password on the screen the settings opened and hands the answer back. */
	private void confirm(SettingsPageActivity settings, String password) {
		// The settings page asks for the current password first; its result is handed back as
		// Android would.
		CheckPasswordActivity check = next(settings, CheckPasswordActivity.class);
		enterPassword(check, password);
		returnResult(check, settings);
	}

	@Test
	public void changedPasswordIsTheOneToLogInWith() throws Exception {
		// the profile form is left unanswered: the update carries its fields with empty answers
		main = register(newLocalNumber(), "secret1");
		forgetStarted();
		SettingsPageActivity settings = openSettings();
		settings.findViewById(R.id.changePasswordBtn).performClick();
		confirm(settings, "secret1");

		ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);
		type(change, R.id.password_field, "secret2");
		type(change, R.id.confirm_password_field, "secret2");
		change.changePassword(null);
		waitUntil(change::isFinishing);
		returnResult(change, settings);
		assertEquals(settings.getString(R.string.settings_password_changed), ShadowToast.getTextOfLatestToast());

		// After the change only the new password opens the wallet, and the server accepts it too;
		// post(...)[0] is the status code.
		CheckPasswordActivity check = reopen();
		enterPassword(check, "secret1");
		assertFalse(check.isFinishing());
		enterPassword(check, "secret2");
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		assertEquals("200", post("/rp/u.text", "phone=" + phone() + "&pwd=secret2")[0]);
	}

	@Test
	public void restartFollowsProtectionAndDelaySettings() {
		registerUser(newLocalNumber(), "secret1");
		SettingsPageActivity settings = openSettings();
		Spinner delay = (Spinner) settings.findViewById(R.id.lockOutDelay);
		// Index 2 of the spinner maps to LOCKOUT_DELAY_MAX; the main looper is idled because the
		// spinner reports a selection by a posted message.
		delay.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AppConstants.LOCKOUT_DELAY_MAX, SessionManager.getInstance().getLockOutDelay());

		CheckBox protection = (CheckBox) settings.findViewById(R.id.passwordProtection);
		// The box still shows checked after the tap and only clears once the password is
		// confirmed, which also disables the delay.
		protection.performClick();
		assertTrue(protection.isChecked());
		confirm(settings, "secret1");
		assertFalse(protection.isChecked());
		assertFalse(delay.isEnabled());

		restart();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertTrue(SessionManager.getInstance().isLoggedIn());
		// Every activity started on restart is drained, so none of them may be the password check.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;) {
			assertFalse(i.getComponent().getClassName().equals(CheckPasswordActivity.class.getName()));
		}
		assertEquals(AppConstants.LOCKOUT_DELAY_MAX, SessionManager.getInstance().getLockOutDelay());

		settings = openSettings();
		protection = (CheckBox) settings.findViewById(R.id.passwordProtection);
		// Turning protection back on needs the password again, and the wallet then asks for it on
		// reopening.
		protection.performClick();
		confirm(settings, "secret1");
		assertTrue(protection.isChecked());
		CheckPasswordActivity check = reopen();
		enterPassword(check, "secret1");
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
	}

	@Test
	public void shortOrUnequalPasswordIsRefusedBeforeSending() throws Exception {
		registerUser(newLocalNumber(), "secret1");
		SettingsPageActivity settings = openSettings();
		settings.findViewById(R.id.changePasswordBtn).performClick();
		confirm(settings, "secret1");
		ChangePasswordActivity change = next(settings, ChangePasswordActivity.class);

		type(change, R.id.password_field, "abc");
		type(change, R.id.confirm_password_field, "abc");
		change.changePassword(null);
		assertEquals("The password must have at least 4 characters.", error(change));
		// A too-short password also clears the confirmation field.
		assertEquals("", ((EditText) change.findViewById(R.id.confirm_password_field)).getText().toString());
		type(change, R.id.password_field, "abcd");
		type(change, R.id.confirm_password_field, "abce");
		change.changePassword(null);
		assertEquals("The passwords do not match.", error(change));
		// No task means nothing was sent, and the stored password is unchanged.
		assertNull(change.getTask());
		assertEquals("secret1", SessionManager.getInstance().getPassword());

		type(change, R.id.password_field, "abcd");
		type(change, R.id.confirm_password_field, "abcd");
		change.changePassword(null);
		waitUntil(change::isFinishing);
		assertEquals("abcd", SessionManager.getInstance().getPassword());
		assertEquals("200", post("/rp/u.text", "phone=" + phone() + "&pwd=abcd")[0]);
	}
}
