package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** J9: the password asked at start-up, its failure count and quick view; a known phone registered again with a wrong password. */
public class PasswordCheckTest extends PasswordTestSupport {

	/**
	 * A wrong password shows the attempt out of six. The right one then finishes with RESULT_OK,
	 * logs in and clears the failure count.
	 */
	@Test
	public void rightPasswordUnlocksAfterFailures() {
		register(newLocalNumber(), "secret1");
		CheckPasswordActivity check = reopen();
		assertFalse(SessionManager.getInstance().isLoggedIn());

		enterPassword(check, "wrong1");
		assertEquals("Wrong password (attempt 1 of 6).", error(check));
		enterPassword(check, "secret1");

		assertTrue(check.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		assertTrue(SessionManager.getInstance().isLoggedIn());
		assertEquals(0, SessionManager.getInstance().getLoginFailCount());
		// Handing the OK result back leaves the main screen open, unlike the lockout below.
		returnResult(check, main);
		assertFalse(main.isFinishing());
	}

	@Test
	public void quickViewOpensCardsWithoutSession() {
		register(newLocalNumber(), "secret1");
		CheckPasswordActivity check = reopen();
		// Quick view opens the cards list with no login, and the main screen stays.
		check.quickView(null);
		returnResult(check, main);

		assertFalse(main.isFinishing());
		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertEquals(CardsPageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thirdFailureOffersResetAndSixthWipesTheWalletAcrossRestarts() {
		register(newLocalNumber(), "secret1");
		CheckPasswordActivity check = reopen();
		// An empty password is not counted as a failure.
		enterPassword(check, "");
		assertEquals(0, SessionManager.getInstance().getLoginFailCount());

		enterPassword(check, "wrong1");
		enterPassword(check, "wrong2");
		// Two failures do not yet offer the reset screen.
		assertNull(shadowOf(check).peekNextStartedActivity());
		// The count is stored, not kept by the screen: the third failure comes after a restart and
		// is still the third.
		check = reopen();
		enterPassword(check, "wrong3");
		assertEquals("Wrong password. 3 attempts left.", error(check));
		// Only the third failure starts the reset screen. The fourth and fifth start nothing.
		assertEquals(PasswordResetActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
		enterPassword(check, "wrong4");
		enterPassword(check, "wrong5");
		assertEquals("Wrong password. 1 attempts left.", error(check));
		assertNull(shadowOf(check).peekNextStartedActivity());
		assertTrue(ApplicationSettings.getInstance().isRegistered());

		// The sixth failure unregisters the install before the dialog is closed.
		enterPassword(check, "wrong6");
		assertFalse(ApplicationSettings.getInstance().isRegistered());
		AlertDialog lockout = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(lockout.isShowing());
		assertEquals(check.getString(R.string.dialog_permanent_lockout_msg), shadowOf(lockout).getMessage().toString());
		lockout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(check::isFinishing);
		// The finished password screen must be paused, or the app still counts it visible.
		pauseFinished();
		returnResult(check, main);
		assertTrue(main.isFinishing());
		long later = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > later);
		pauseFinished();

		// After the wipe, a new phone registers from scratch and reaches status 1.
		RegistrationFormActivity form = fillRegistration(newLocalNumber(), "secret2");
		waitUntil(form::isFinishing);
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
	}

	@Test
	public void knownPhoneWithWrongPasswordIsRefusedWithAttemptsLeft() {
		String local = newLocalNumber();
		register(local, "secret1");
		// The server still knows the phone; the install has forgotten it.
		reinstall();

		RegistrationFormActivity form = fillRegistration(local, "other1");
		waitUntil(() -> error(form).length() > 0);
		assertEquals("This phone number is already registered and the password is wrong. 4 attempts left.", error(form));
		// The refusal keeps the form open, so the password can be typed again.
		assertFalse(form.isFinishing());

		type(form, R.id.password_field, "secret1");
		type(form, R.id.confirm_password_field, "secret1");
		// The same form, sent again with the registered password, completes the registration.
		form.register(null);
		waitUntil(form::isFinishing);
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
	}
}
