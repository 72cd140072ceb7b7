package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;

/** J13: the wallet locks itself after inactivity and opens again with the password, then syncs. */
public class LockOutTest extends PasswordTestSupport {

	/** Lets the given time pass without input (the session's last input moves back) and runs the lock-out timer's check, as its thread does every 10 s. */
	private static void idle(Duration time) throws Exception {
		SessionManager session = SessionManager.getInstance();
		Field lastInput = SessionManager.class.getDeclaredField("time");
		lastInput.setAccessible(true);
		// Moving the last input time back stands in for idle time without waiting.
		lastInput.setLong(session, lastInput.getLong(session) - time.toMillis());
		Method check = SessionManager.class.getDeclaredMethod("timer");
		check.setAccessible(true);
		check.invoke(session);
	}

	@Test
	public void inactiveWalletLocksAndUnlocksWithPassword() throws Exception {
		registerUser(newLocalNumber(), "secret1");
		idle(Duration.ofMinutes(2));
		// Input resets the idle clock, so two more minutes still leave the wallet open.
		SessionManager.input();
		idle(Duration.ofMinutes(2));
		assertTrue(SessionManager.getInstance().isLoggedIn());

		// Four minutes since the last input lock it. The limit therefore lies above 2 minutes and
		// at most 4.
		idle(Duration.ofMinutes(2));
		assertFalse(SessionManager.getInstance().isLoggedIn());
		assertTrue(SessionManager.getInstance().isDisplayLocked());
		LockOutActivity lockout = started(LockOutActivity.class);
		CheckPasswordActivity check = next(lockout, CheckPasswordActivity.class);
		// The password check opened by the lock-out hides its quick view.
		assertEquals(View.GONE, check.findViewById(R.id.quick_view).getVisibility());

		enterPassword(check, "secret1");
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		returnResult(check, lockout);
		assertTrue(lockout.isFinishing());
		assertFalse(SessionManager.getInstance().isDisplayLocked());
		// Unlocking starts a sync, which shows up as incoming cards arriving.
		waitUntil(() -> CardManager.getInstance().getNumberOfIncomingCards() > 0);
	}

	@Test
	public void cancelledUnlockClosesTheWallet() throws Exception {
		registerUser(newLocalNumber(), "secret1");
		idle(Duration.ofMinutes(4));
		LockOutActivity lockout = started(LockOutActivity.class);
		CheckPasswordActivity check = next(lockout, CheckPasswordActivity.class);
		// Backing out of the password check cancels it. That result closes the lock-out and the
		// main screen.
		check.onBackPressed();
		returnResult(check, lockout);

		assertTrue(lockout.isFinishing());
		assertTrue(main.isFinishing());
		pauseFinished();
		// The session is still logged out once the finished activities have paused.
		assertFalse(SessionManager.getInstance().isLoggedIn());
	}
}
