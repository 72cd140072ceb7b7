package com.synovan.walgo;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Asks for a new password twice and sends it to the host with the device update. Only after the
 * host has accepted it is the local password replaced: reset after a password reset ("reset"
 * extra), changed otherwise. Finishes with RESULT_OK.
 */
public class ChangePasswordActivity extends RegistrationBaseActivity {

	private static final String LOGTAG = "ChangePasswordActivity";

	public static final String RESET_KEY = "reset";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setPageTitle(isReset() ? R.string.change_password_reset_title : R.string.change_password_title);
	}

	/**
	 * Button click handling
	 * @param v The view clicked on.
	 */
	public void changePassword(View v) {
		Log.d(LOGTAG, "<OK> button clicked");

		// A null password means the input was rejected, and nothing is sent.
		String password = validatePassword();
		if (password != null) {
			// The outcome arrives through onSuccess or one of the failure callbacks below.
			updateDevice(password);
		}
	}

	@Override
	protected void onSuccess(String password) {
		if (isReset()) {
			// A reset password cannot decrypt the old data, so the reset drops it and keeps the
			// token the password reset brought.
			SessionManager.getInstance().resetPassword(password);
		} else {
			SessionManager.getInstance().changePassword(password);
		}
		// The local password is replaced before super.onSuccess ends the screen.
		super.onSuccess(password);
	}

	private boolean isReset() {
		return getIntent().getBooleanExtra(RESET_KEY, false);
	}

	@Override
	public void onInvalidPassword(int attemptsLeft) {
		super.displayInvalidPasswordError(attemptsLeft);
	}

	@Override
	public void onInvalidPhoneNumber() {
		// A rejected phone number is handled like any other failure.
		super.onFailed();
	}

	@Override
	public void onUnauthorized() {
		super.onFailed();
	}

	@Override
	public void onRetry() {
		// The fields still hold the password that was sent.
		changePassword(null);
	}
}
