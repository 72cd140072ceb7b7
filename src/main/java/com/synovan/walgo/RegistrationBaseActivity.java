/*
 * Base for the registration screens: it starts register or update tasks, maps each finished task's
 * result code to callbacks that subclasses implement, and runs the captcha and failure dialogs.
 * registerDevice stores the password it sends, so a captcha answer resends that same password with
 * the captcha id from the server response. The captcha image and id are saved across recreation
 * and read back before super.onCreate; registerDialogs then gives the stored image to the new
 * captcha dialog. On success a changed password is stored, registration is marked done, and the
 * activity finishes with RESULT_OK. It also validates the password fields, chains the
 * password-reset screens, and opens web pages with phone and token placeholders filled in.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.http.RegisterTask;
import com.synovan.walgo.http.RegisterUpdateTask;
import com.synovan.walgo.http.UpdateTask;
import com.synovan.walgo.ui.dialog.CaptchaDialog;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericOkDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.RegistrationFailedDialog;

public abstract class RegistrationBaseActivity extends HeaderErrorActivity {
	private static final String LOGTAG = "RegistrationBaseActivity";

	private RegistrationFailedDialog registrationFailedDialog;

	private CaptchaDialog captchaDialog;
	private Bitmap captchaImage;
	/**
	 * -1 means no captcha; the uncaptcha'd registerDevice overload sends -1 with a null answer.
	 */
	private long captchaId;
	// The password that the last registration request sent; a captcha answer resends it.
	private String registrationPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			captchaImage = savedInstanceState.getParcelable("captchaImage");
			// A missing key yields -1, the no-captcha value.
			captchaId = savedInstanceState.getLong("captchaId", -1L);
		}

		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initializeBackgroundLogoAndTextColor();
	}

	protected void initializeBackgroundLogoAndTextColor() {
		setWalgoBackground();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The image is stored only when present, so after restore a missing key leaves
		// captchaImage null.
		if (captchaImage != null) {
			outState.putParcelable("captchaImage", captchaImage);
		}
		outState.putLong("captchaId", captchaId);
	}

	@Override
	protected void registerDialogs() {
		super.registerDialogs();

		registerDialog(captchaDialog = new CaptchaDialog(this));
		captchaDialog.setImage(captchaImage);

		registerDialog(registrationFailedDialog = new RegistrationFailedDialog(this));
		registerDialog(new GenericOkDialog(this, Dialogs.DIALOG_ID_CALL_SUPPORT, R.string.dialog_security_manager_title, R.string.dialog_password_reset_call_support_msg));
	}

	protected void registerDevice() {
		final SessionManager sessionManager = SessionManager.getInstance();
		// Registers with the password already held by the session.
		final String password = sessionManager.getPassword();
		registerDevice(password);
	}

	protected void registerDevice(String password) {
		registerDevice(password, -1L, null);
	}

	private void registerDevice(String password, long captchaId, String captchaValue) {
		// Kept so the captcha dialog's positive button can resend it.
		registrationPassword = password;
		super.startTask(new RegisterTask(getWalletApplication(), captchaId, captchaValue, password));
	}

	/**
	 * Left empty because results are handled by code in taskCompleted.
	 */
	@Override
	protected void httpTaskCompletedOk(HttpTask result) {
		// no body
	}

	@Override
	protected void httpTaskFailed(HttpTask result) {
		// no body
	}

	@Override
	protected void taskCompleted(Task task) {
		super.taskCompleted(task);

		// The cast requires every finished task to be a RegisterUpdateTask; any other task type
		// throws ClassCastException here.
		RegisterUpdateTask ruTask = (RegisterUpdateTask)task;

		switch (ruTask.getResultCode()) {
		case Activity.RESULT_OK:
			onSuccess(ruTask.getPassword());
			break;
		case RegisterUpdateTask.RESULT_REGISTRATION_WRONG_PASSWORD:
			onInvalidPassword(ruTask.getAttemptsLeft());
			break;
		case RegisterUpdateTask.RESULT_UNAUTHORIZED:
			onUnauthorized();
			break;
		case RegisterUpdateTask.RESULT_INVALID_PHONE_NUMBER:
			onInvalidPhoneNumber();
			break;
		case RegisterUpdateTask.RESULT_INVALID_DEMOGRAPHIC_INFO:
			onInvalidDemographicInfo();
			break;
		case RegisterUpdateTask.RESULT_INVITATION_ONLY:
			onInvitationOnly();
			break;
		// Id and image are kept in fields so the answer can be sent with the id and the dialog
		// survives recreation.
		case RegisterUpdateTask.RESULT_CAPTCHA_REQUIRED:
			captchaId = ruTask.getResponseCaptchaId();
			captchaImage = ruTask.getResponseCaptchaImage();
			captchaDialog.setImage(captchaImage);
			captchaDialog.show();
			break;
		case RegisterUpdateTask.RESULT_PERMANENT_HOST_LOCKOUT:
			onPermanentHostLockout();
			break;
		case RegisterUpdateTask.RESULT_CALL_SUPPORT:
			showDialog(Dialogs.DIALOG_ID_CALL_SUPPORT);
			break;
		// Any code not listed above shows the failure dialog, whose positive button calls onRetry
		// and whose other button finishes with RESULT_CANCELED.
		default:
			onFailed();
			break;
		}
	}

	public abstract void onInvalidPassword(int attemptsLeft);

	/**
	 * Empty default; subclasses override it when they handle this result.
	 */
	public void onInvalidDemographicInfo() {

	}

	public abstract void onInvalidPhoneNumber();

	/**
	 * Empty default; subclasses override it when they handle this result.
	 */
	public void onInvitationOnly() {

	}

	public abstract void onUnauthorized();

	protected void onPermanentHostLockout() {
		permanentLockout();
	}

	protected void onSuccess(String password) {
		final SessionManager sessionManager = SessionManager.getInstance();
		String oldPassword = sessionManager.getPassword();

		// The stored password is changed only when the server-confirmed one is set and differs.
		if (password != null && !password.equals(oldPassword)) {
			// A null password from the task, or one equal to the stored one, leaves the session
			// password unchanged.
			sessionManager.changePassword(password);
		}

		ApplicationSettings.getInstance().setRegistrationStatus(ApplicationSettings.REG_STATUS_YES);

		finish(Activity.RESULT_OK);
	}

	protected void onFailed() {
		registrationFailedDialog.show();
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int button) {
		Log.d(LOGTAG, "dialog " + dialog + " finished by button=" + button);

		if (registrationFailedDialog.getDialogId() == dialog.getDialogId()) {
			if (button == DialogInterface.BUTTON_POSITIVE) {
				onRetry();
			} else {
				finish(Activity.RESULT_CANCELED);
			}
		} else if (captchaDialog.getDialogId() == dialog.getDialogId()) {
			// Any other button only closes the dialog, and no new request is sent.
			if (button == DialogInterface.BUTTON_POSITIVE) {
				registerDevice(registrationPassword, captchaId, captchaDialog.getCaptchaAnswer());
			}
		} else {
			super.dialogFinished(dialog, button);
		}
	}

	public abstract void onRetry();

	protected String validatePassword() {
		EditText password = (EditText)findViewById(R.id.password_field);
		EditText confirm_password = (EditText)findViewById(R.id.confirm_password_field);

		String p = password.getText().toString();
		String cp = confirm_password.getText().toString();

		// Length is checked before the match, so a short entry reports the minimum length even if
		// both fields differ; either failure clears both fields, focuses the password field and
		// returns null.
		if (p.length() < AppConstants.MIN_PASSWORD_LENGTH) {
			Log.d(LOGTAG, "password is too short");
			String errMessage = getResources().getString(R.string.dialog_errormsg_passwords_too_short, Short.valueOf(AppConstants.MIN_PASSWORD_LENGTH));
			displayError(errMessage);
			password.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			password.setText("");
			confirm_password.setText("");
			password.requestFocus();
			return null;
		} else if (!p.equals(cp)) {
			Log.d(LOGTAG, "passwords are different");
			displayError(R.string.dialog_errormsg_passwords_not_the_same);
			password.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			confirm_password.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			password.setText("");
			confirm_password.setText("");
			password.requestFocus();
			return null;
		}

		// Reached only when both checks pass, and the entered password is returned.
		displayTitle();

		return p;
	}

	protected void updateDevice(String password) {
		getIntent().putExtra("update", true);

		UpdateTask updateTask = new UpdateTask(getWalletApplication(), password);
		super.startTask(updateTask);
	}

	protected void displayInvalidPasswordError(int attemptsLeft) {
		// For example 2 attempts left shows the message with the count, while 0 or fewer shows the
		// plain already-registered message.
		if (attemptsLeft > 0) {
			displayError(getString(R.string.dialog_registration_already_registered_attempts, attemptsLeft));
		} else {
			displayError(R.string.dialog_registration_already_registered);
		}
	}

	public void forgotPassword(View v) {
		Intent intent = new Intent(this, PasswordResetActivity.class);
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_RESET_PASSWORD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Password reset runs in two steps: a successful reset opens ChangePasswordActivity with
		// reset set, and a successful change marks registration done and finishes with RESULT_OK;
		// non-OK results leave this screen open.
		if (requestCode == AppConstants.ACTIVITY_ID_RESET_PASSWORD) {
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, ChangePasswordActivity.class);
				intent.putExtra("reset", true);
				startActivityForResult(intent, AppConstants.ACTIVITY_ID_RESET_CHANGE_PASSWORD);
			}
		} else if (requestCode == AppConstants.ACTIVITY_ID_RESET_CHANGE_PASSWORD) {
			if (resultCode == RESULT_OK) {
				ApplicationSettings appSettings = ApplicationSettings.getInstance();
				appSettings.setRegistrationStatus(ApplicationSettings.REG_STATUS_YES);
				finish(RESULT_OK);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void invokeUrl(String urlString, int requestCode) {
		if (urlString != null && urlString.length() > 0) {
			ApplicationSettings appSettings = ApplicationSettings.getInstance();

			// Only the all-uppercase and all-lowercase forms of the placeholder are replaced;
			// mixed case stays in the URL.
			urlString = urlString.replace("...PHONE_NUMBER...", appSettings.getPhoneNumber().getNumber());
			urlString = urlString.replace("...PHONE_NUMBER...".toLowerCase(), appSettings.getPhoneNumber().getNumber());
			final String upperUrl = urlString.toUpperCase();

			// The token is inserted only when the uppercased URL allows substitution and a token
			// exists; otherwise the token placeholder stays as written.
			if (isTokenSubstitutionAllowed(upperUrl) && SessionManager.getInstance().getCommunicationToken() != null) {
				urlString = urlString.replace("...TOKEN...", SessionManager.getInstance().getCommunicationToken());
				urlString = urlString.replace("...TOKEN...".toLowerCase(), SessionManager.getInstance().getCommunicationToken());
			}

			Intent intent = new Intent(this, WebActivity.class);
			intent.putExtra("url", urlString);
			startActivityForResult(intent, requestCode);
		} else {
			// A null or empty URL shows an error instead of opening the web screen.
			displayError("Cannot initialize at this time");
		}
	}
}
