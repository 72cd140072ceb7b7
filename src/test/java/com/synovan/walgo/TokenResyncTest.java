package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J10: after the token fails and the stored password no longer passes, the server password is asked again. */
public class TokenResyncTest extends PasswordTestSupport {

	@Test
	public void serverPasswordBringsNewToken() throws Exception {
		registerUser(newLocalNumber(), "secret1");
		String token = SessionManager.getInstance().getCommunicationToken();
		// another device signs in with the old password and changes it
		String other = new JSONObject(post("/rp/u.text", "phone=" + phone() + "&pwd=secret1")[1]).getJSONObject("settings").getString("token");
		assertEquals("200", post("/phones/" + phone() + "/update/", "token=" + other + "&pwd=secret2")[0]);
		forgetStarted();

		main.getWalletApplication().sync();
		// The password check is started from the application, not from main, so the application's
		// shadow is watched.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CheckPasswordActivity.class.getName(), started.getComponent().getClassName());
		CheckPasswordActivity check = launch(CheckPasswordActivity.class, started);
		assertEquals(check.getString(R.string.dialog_errormsg_confirm_identity), ((TextView) check.findViewById(R.id.title)).getText().toString());

		// the stored password failed once; two wrong tries more and the server asks for a captcha,
		// whose answer resends the password typed
		for (int left = 3; left >= 2; left--) {
			enterPassword(check, "wrong" + left);
			String expected = left + " attempts left";
			waitUntil(() -> error(check).contains(expected));
		}
		// Kept so awaitCaptcha can tell the captcha from the error dialog already shown.
		AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		enterPassword(check, "secret2");
		AlertDialog captcha = CaptchaTest.awaitCaptcha(before);
		CaptchaTest.answer(captcha, CaptchaTest.read(captcha));
		waitUntil(check::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
		// The new token differs from the old one, and the server accepts it.
		assertTrue(!token.equals(SessionManager.getInstance().getCommunicationToken()));
		assertEquals("200", post("/phones/" + phone() + "/update/", "token=" + SessionManager.getInstance().getCommunicationToken())[0]);
		assertEquals(SessionManager.LoginResult.LOGIN_OK, SessionManager.getInstance().login("secret2"));
	}
}
