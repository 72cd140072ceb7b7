package com.synovan.walgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J3: the captcha the server asks for after three wrong passwords, answered in the captcha dialog. */
public class CaptchaTest extends WalletTestCase {

	/**
	 * Parallel arrays: COLOURS[i] is the colour that NAMES[i] names.
	 */
	private static final String[] NAMES = { "red", "green", "blue", "yellow", "black" };
	private static final int[] COLOURS = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x212121 };

	/** What a user reads from a one-colour captcha picture: the name of the nearest captcha colour. */
	static String colourName(int rgb) {
		// Squared distance over the three 8-bit channels; the alpha byte is never read. Example:
		// 0xFF0000 against red 0xE53935 gives 26² + 57² + 53² = 6734. A strict "<" lets the
		// earlier name win ties.
		String best = null;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < NAMES.length; i++) {
			long d = 0;
			for (int shift = 0; shift <= 16; shift += 8) {
				long c = ((rgb >> shift) & 0xFF) - ((COLOURS[i] >> shift) & 0xFF);
				d += c * c;
			}
			if (d < bestDistance) {
				bestDistance = d;
				best = NAMES[i];
			}
		}
		return best;
	}

	/** The colour name of the picture the captcha dialog shows (read from the PNG it was decoded from). */
	static String read(AlertDialog captcha) throws IOException {
		Bitmap picture = ((BitmapDrawable) ((ImageView) captcha.findViewById(R.id.image)).getDrawable()).getBitmap();
		// Pixel (1, 1) is enough because the picture is one colour.
		return colourName(ImageIO.read(new ByteArrayInputStream(shadowOf(picture).getCreatedFromBytes())).getRGB(1, 1));
	}

	static AlertDialog awaitCaptcha(AlertDialog previous) {
		// The dialog must be new, showing and hold an image view, so the dialog seen before or an
		// error dialog is not taken for the captcha; a null previous accepts any such dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.image) != null);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void answer(AlertDialog captcha, String text) {
		((EditText) captcha.findViewById(R.id.text)).setText(text);
		captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone and password form of a wiped install, on which the number is entered again. */
	private static RegistrationFormActivity reinstall(String local) {
		// Wipes local data but not the server's account, so the same number meets the existing
		// registration.
		SessionManager.getInstance().deleteAllDataAndShutdown();
		((WalletApplication) RuntimeEnvironment.getApplication()).initialize();
		WalletMain main = Robolectric.buildActivity(WalletMain.class).setup().get();
		// WalletMain starts the registration form only after start-up work, hence the wait.
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		RegistrationFormActivity form = next(main, RegistrationFormActivity.class);
		form.findViewById(R.id.country).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		type(form, R.id.phone_field, local);
		type(form, R.id.confirm_phone_field, local);
		form.createPassword(null);
		return form;
	}

	private static void enterPassword(RegistrationFormActivity form, String password) {
		type(form, R.id.password_field, password);
		type(form, R.id.confirm_password_field, password);
		form.register(null);
	}

	/** Three wrong passwords for a registered number, then the right one, which the server meets with a captcha. */
	private static AlertDialog captchaAfterThreeWrongPasswords(RegistrationFormActivity form) {
		// left runs 4, 3, 2: three wrong passwords, each answered with a falling attempts count;
		// the fourth, right password then gets the captcha.
		for (int left = 4; left >= 2; left--) {
			enterPassword(form, "wrong" + left);
			String expected = left + " attempts left";
			waitUntil(() -> ((TextView) form.findViewById(R.id.error_message)).getText().toString().contains(expected));
		}
		// Remembered so that awaitCaptcha does not return a dialog that was already showing.
		AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
		enterPassword(form, "secret1");
		return awaitCaptcha(before);
	}

	@Test
	public void registrationAfterThreeWrongPasswordsPassesWithCaptchaAnswer() throws IOException {
		String local = newLocalNumber();
		register(local, "secret1");
		RegistrationFormActivity form = reinstall(local);
		AlertDialog captcha = captchaAfterThreeWrongPasswords(form);
		answer(captcha, read(captcha));
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(1, ApplicationSettings.getInstance().getRegistrationStatus());
	}

	@Test
	public void wrongCaptchaAnswerBringsNewPictureWhoseAnswerCounts() throws IOException {
		String local = newLocalNumber();
		register(local, "secret1");
		RegistrationFormActivity form = reinstall(local);
		AlertDialog captcha = captchaAfterThreeWrongPasswords(form);
		// Always a colour name different from the right one.
		answer(captcha, read(captcha).equals("red") ? "blue" : "red");
		// The same dialog shows again with a new picture, so the next read gets the new answer.
		waitUntil(captcha::isShowing);
		assertFalse(form.isFinishing());
		answer(captcha, read(captcha));
		waitUntil(form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
	}

	/** Sends the reset form's answers, one per question shown, back to the reset screen. */
	private static void answerResetForm(PasswordResetActivity reset, String... answers) {
		PasswordResetFormActivity form = NewAccountSetupTest.nextOf(reset, PasswordResetFormActivity.class);
		ViewGroup fields = (ViewGroup) form.findViewById(R.id.form);
		for (int i = 0; i < fields.getChildCount(); i++) {
			String question = ((TextView) fields.getChildAt(i).findViewById(R.id.fieldPrompt)).getText().toString();
			((EditText) ((ViewGroup) fields.getChildAt(i)).getChildAt(1)).setText(answers[question.contains("pet") ? 0 : 1]);
		}
		form.findViewById(R.id.accept).performClick();
		// The reset screen gets the form's result by hand, as the form was started for a result.
		shadowOf(reset).receiveResult(form.getIntent(), Activity.RESULT_OK, shadowOf(form).getResultIntent());
	}

	@Test
	public void passwordResetAfterThreeWrongAnswersPassesWithCaptchaAnswer() throws IOException {
		WalletMain main = register(newLocalNumber(), "secret1");
		shadowOf(main).receiveResult(new Intent(main, RegistrationFormActivity.class), Activity.RESULT_OK, null);
		waitUntil(NewAccountSetupTest.answerSecurityQuestions(main)::isFinishing);
		NewAccountSetupTest.nextOf(main, IncomingPageActivity.class);
		WalletMain restarted = Robolectric.buildActivity(WalletMain.class).setup().get();
		CheckPasswordActivity password = NewAccountSetupTest.nextOf(restarted, CheckPasswordActivity.class);
		password.forgotPassword(null);
		PasswordResetActivity reset = NewAccountSetupTest.nextOf(password, PasswordResetActivity.class);
		// Three wrong rounds of answers make the server ask for a captcha.
		for (int i = 0; i < 3; i++) {
			answerResetForm(reset, "wrong", "wrong");
		}
		AlertDialog captcha = awaitCaptcha(null);
		answer(captcha, read(captcha));
		answerResetForm(reset, "answer0", "answer1");
		waitUntil(reset::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
	}
}
