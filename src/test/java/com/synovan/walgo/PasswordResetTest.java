package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/** J11: forgotten password reset with the security answers, then a new password. */
public class PasswordResetTest extends PasswordTestSupport {

	@Test
	public void answersLetUserSetNewPassword() throws Exception {
		// the EULA and the profile form are left unanswered
		main = register(newLocalNumber(), "secret1");
		// Kept so the end can check that the reset handed out a different token.
		String token = SessionManager.getInstance().getCommunicationToken();
		// The answers are set directly on the server, as another device would, so the app never
		// asks for them here.
		assertEquals("200", post("/phones/" + phone() + "/security_answers", "token=" + token + "&answers[1]=Rex&answers[2]=Paris")[0]);
		CheckPasswordActivity check = reopen();

		check.forgotPassword(null);
		PasswordResetActivity reset = next(check, PasswordResetActivity.class);
		// The reset screen starts the answers form later, not at once.
		waitUntil(() -> shadowOf(reset).peekNextStartedActivity() != null);
		PasswordResetFormActivity answers = next(reset, PasswordResetFormActivity.class);
		((EditText) answers.findViewById(1)).setText("Rex");
		((EditText) answers.findViewById(2)).setText(" paris ");
		// Field ids 1 and 2 match answer keys 1 and 2 posted above. " paris " differs from "Paris"
		// in case and spaces yet is accepted.
		answers.findViewById(R.id.accept).performClick();
		returnResult(answers, reset);
		waitUntil(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		// the reset's reply brings them, and they are answered before the new password is set
		acceptEulaAndAnswerDemographics(started(EulaPageActivity.class));
		returnResult(reset, check);

		ChangePasswordActivity change = next(check, ChangePasswordActivity.class);
		assertEquals(change.getString(R.string.change_password_reset_title), ((TextView) change.findViewById(R.id.title)).getText().toString());
		type(change, R.id.password_field, "newpass");
		type(change, R.id.confirm_password_field, "newpass");
		change.changePassword(null);
		waitUntil(change::isFinishing);
		returnResult(change, check);

		assertTrue(check.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
		assertTrue(SessionManager.getInstance().isLoggedIn());
		// The server accepts the new password for this phone.
		assertEquals("200", post("/rp/u.text", "phone=" + phone() + "&pwd=newpass")[0]);
		SessionManager.getInstance().logout();
		// The old password no longer logs in.
		assertEquals(SessionManager.LoginResult.LOGIN_FAILED, SessionManager.getInstance().login("secret1"));
		assertEquals(SessionManager.LoginResult.LOGIN_OK, SessionManager.getInstance().login("newpass"));
		// Logging in after the reset yields a new communication token.
		assertFalse(token.equals(SessionManager.getInstance().getCommunicationToken()));
	}
}
