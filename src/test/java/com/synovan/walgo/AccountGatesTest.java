package com.synovan.walgo;

import static com.synovan.walgo.NewAccountSetupTest.answerSecurityQuestions;
import static com.synovan.walgo.NewAccountSetupTest.nextOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.synovan.walgo.http.SyncTask;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J7, J14, J15: the registration-URL gate on sync, the call-support notice, sign out from the drawer. */
public class AccountGatesTest extends WalletTestCase {

	private static WalletMain registerAndLogIn() {
		WalletMain main = register(newLocalNumber(), "secret1");
		shadowOf(main).receiveResult(new Intent(main, RegistrationFormActivity.class), Activity.RESULT_OK, null);
		return main;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another phone guesses the password, reading each captcha picture, until the server locks the account. */
	private static void lockOutFromAnotherPhone(String phone) throws Exception {
		String captcha = "";
		JSONObject reply;
		for (int guess = 0; ; guess++) {
			HttpURLConnection c = (HttpURLConnection) new URL(Config.instance().getHostUrl() + "/rp/u.text").openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(("phone=" + phone + "&pwd=guess" + guess + captcha).getBytes(StandardCharsets.UTF_8));
			try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
				reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			captcha = "";
			if ("invalid_password_lockout".equals(reply.getString("error_code"))) {
				return;
			} else if (reply.has("captcha")) {
				JSONObject picture = reply.getJSONObject("captcha");
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(picture.getString("image"))));
				captcha = "&captcha_id=" + picture.getLong("id") + "&captcha_answer=" + CaptchaTest.colourName(image.getRGB(1, 1));
			}
		}
	}

	@Test
	public void syncWaitsUntilRegistrationUrlIsInvoked() {
		WalletMain main = registerAndLogIn();
		String page = Config.instance().getHostUrl() + "/contact_us";
		ApplicationSettings.getInstance().setRegistrationUrl(page);
		waitUntil(answerSecurityQuestions(main)::isFinishing);
		SimpleUrlInvokeActivity invoke = nextOf(main, SimpleUrlInvokeActivity.class);
		Intent browser = shadowOf(invoke).getNextStartedActivityForResult().intent;
		assertEquals(page, browser.getStringExtra(WebActivity.EXTRA_URL));
		assertEquals(0, CardManager.getInstance().getNumberOfIncomingCards());

		shadowOf(invoke).receiveResult(browser, Activity.RESULT_OK, null);
		assertTrue(ApplicationSettings.getInstance().isRegistrationUrlInvoked());
		nextOf(main, IncomingPageActivity.class);
		assertTrue(CardManager.getInstance().getNumberOfIncomingCards() > 0);
	}

	@Test
	public void lockedAccountWithoutSecurityAnswersGetsCallSupportNotice() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		lockOutFromAnotherPhone(ApplicationSettings.getInstance().getPhoneNumber().getNumber());
		shadowOf(main).receiveResult(new Intent(main, RegistrationFormActivity.class), Activity.RESULT_OK, null);
		nextOf(main, SelectIssuerActivity.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getOwnerActivity() == main);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(notice.isShowing());
		assertEquals(main.getString(R.string.dialog_password_reset_call_support_msg), shadowOf(notice).getMessage().toString());
	}

	@Test
	public void signOutFromDrawerEndsTheSession() {
		WalletMain main = registerAndLogIn();
		main.onPause(); // covered by the screens it opens, as on a device
		waitUntil(answerSecurityQuestions(main)::isFinishing);
		nextOf(main, IncomingPageActivity.class);
		main.gotoCards();
		CardsPageActivity landing = next(main, CardsPageActivity.class);

		ListView drawer = (ListView) landing.findViewById(R.id.left_drawer);
		int signOut = drawer.getAdapter().getCount() - 1;
		drawer.performItemClick(null, signOut, signOut);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent exit = shadowOf(landing).getNextStartedActivity();
		assertEquals(WalletMain.class.getName(), exit.getComponent().getClassName());
		// it finishes in onCreate, so it is never resumed
		WalletMain exiting = Robolectric.buildActivity(WalletMain.class, exit).create().get();
		assertTrue(exiting.isFinishing());
		waitUntil(() -> landing.isFinishing() && !SessionManager.getInstance().isLoggedIn());
		WalletApplication app = (WalletApplication) landing.getApplication();
		waitUntil(() -> app.getTaskManagerService().findTask(new SyncTask(app)) == null);
	}

	@Test
	public void exitFromRequiredSecurityQuestionsEndsTheAppWhileItsSyncBringsNewItems() {
		WalletMain main = registerAndLogIn();
		main.onPause(); // covered by the screens it opens, as on a device
		waitUntil(nextOf(main, SecurityQuestionsActivity.class)::isFinishing);
		SecurityQuestionsSetupActivity setup = nextOf(main, SecurityQuestionsSetupActivity.class);
		setup.findViewById(R.id.decline).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(setup.isFinishing());
		WalletApplication app = (WalletApplication) main.getApplication();
		waitUntil(() -> main.isFinishing() && app.getTaskManagerService().findTask(new SyncTask(app)) == null);
	}

	@Test
	public void registrationPageOpensOnceAndAgainOnlyIfNotShown() {
		WalletMain main = registerAndLogIn();
		WalletApplication app = (WalletApplication) main.getApplication();
		ApplicationSettings.getInstance().setRegistrationUrl(Config.instance().getHostUrl() + "/contact_us?at=...LATITUDE...");
		waitUntil(answerSecurityQuestions(main)::isFinishing);
		SimpleUrlInvokeActivity invoke = nextOf(main, SimpleUrlInvokeActivity.class);
		Intent gps = shadowOf(invoke).getNextStartedActivityForResult().intent;
		assertEquals(GpsActivity.class.getName(), gps.getComponent().getClassName());

		app.sync();
		waitUntil(() -> app.getTaskManagerService().findTask(new SyncTask(app)) == null);
		assertEquals(GpsActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());

		shadowOf(invoke).receiveResult(gps, Activity.RESULT_CANCELED, null);
		assertTrue(invoke.isFinishing());
		assertFalse(ApplicationSettings.getInstance().isRegistrationUrlInvoked());
		app.sync();
		nextOf(main, SimpleUrlInvokeActivity.class);
		assertEquals(0, CardManager.getInstance().getNumberOfIncomingCards());
	}

	@Test
	public void syncOfLockedAccountShowsCallSupportNotTokenResync() throws Exception {
		WalletMain main = register(newLocalNumber(), "secret1");
		lockOutFromAnotherPhone(ApplicationSettings.getInstance().getPhoneNumber().getNumber());
		((WalletApplication) main.getApplication()).sync();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().getOwnerActivity() == main);
		assertEquals(main.getString(R.string.dialog_password_reset_call_support_msg),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(CheckPasswordActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
	}

	@Test
	public void forgotPasswordWithoutSecurityAnswersShowsCallSupportNotice() {
		register(newLocalNumber(), "secret1");
		WalletMain restarted = Robolectric.buildActivity(WalletMain.class).setup().get();
		CheckPasswordActivity password = nextOf(restarted, CheckPasswordActivity.class);
		password.forgotPassword(null);
		PasswordResetActivity reset = nextOf(password, PasswordResetActivity.class);
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(reset.getString(R.string.dialog_password_reset_call_support_msg), shadowOf(notice).getMessage().toString());
		click(notice, DialogInterface.BUTTON_POSITIVE);
		assertTrue(reset.isFinishing());
	}
}
