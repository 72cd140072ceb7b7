/*
 * Locks the wallet by launching a credential check on top of a blurred background, then either
 * resumes or shuts the app down depending on the result. onPostCreate launches either the
 * external-auth screen or the password screen, depending on Config, and hasStarted keeps that
 * launch to once per logical session. The flag survives recreation through the saved-state Bundle
 * or the retained non-configuration object, and restoreState reads either one. onActivityResult
 * then unlocks by opening incoming cards or syncing, or, on cancel, finishes this activity and
 * WalletMain.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

public class LockOutActivity extends ManagedDialogsActivity {

	private static final String LOGTAG = "LockOutActivity";

	/**
	 * True once the check activity has been launched; without it a recreate, such as a rotation,
	 * would stack a second password screen.
	 */
	private boolean hasStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DITHER,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND | WindowManager.LayoutParams.FLAG_DITHER);

		setContentView(R.layout.wallet_background);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Runs before onPostCreate so a restored true flag suppresses the relaunch.
		restoreState(savedInstanceState);

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!hasStarted) {
			// Issuer lists are cleared on each lock, before the user authenticates again.
			ApplicationSettings.getInstance().resetIssuerLists();
			Intent intent;
			if (Config.instance().isExternalAuth()){
				intent = new Intent(this,ExternalAuthPreRegistrationActivity.class);
				// The two targets take different extras: "authUnlock" for external auth and
				// "dontShowQuickView" for the password check.
				intent.putExtra("authUnlock",true);
			} else {
				intent = new Intent(this, CheckPasswordActivity.class);
				intent.putExtra("dontShowQuickView",true);
			}
			// Both branches use the same request code, so onActivityResult handles either result
			// in one case.
			startActivityForResult(intent, AppConstants.ACTIVITY_ID_CHECK_PASSWORD);
			hasStarted = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOGTAG, "onSaveInstanceState()");
		outState.putBoolean("hasStarted", hasStarted);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(LOGTAG, "onRestoreInstanceState()");
		restoreState(savedInstanceState);
	}

	private void restoreState(Bundle savedInstanceState) {
		// The Bundle takes precedence; the retained object is only consulted when there is no
		// saved state.
		if (savedInstanceState != null) {
			hasStarted = savedInstanceState.getBoolean("hasStarted", false);
		} else {
			Object retained = getLastNonConfigurationInstance();
			if (retained != null) {
				hasStarted = (Boolean) retained;
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.d(LOGTAG, "onRetainNonConfigurationInstance()");
		return hasStarted;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case AppConstants.ACTIVITY_ID_CHECK_PASSWORD:
				// Any result other than RESULT_OK, including a back press that cancels the check,
				// takes the else branch and closes the app's main activity too.
				if (resultCode == Activity.RESULT_OK) {
					if (CardManager.getInstance().getNumberOfIncomingCards() > 0) {
						WalletMain mainActivity = WalletMain.getMainActivity();
						mainActivity.openIncoming();
					} else {
						getWalletApplication().sync();
					}
					finish();
				} else {
					Log.i(LOGTAG, "Check password cancelled");
					finish();
					WalletMain mainActivity = WalletMain.getMainActivity();
					if (mainActivity != null) mainActivity.finish();
				}
				break;
		}
	}

}
