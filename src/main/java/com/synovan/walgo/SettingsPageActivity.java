package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Settings screen: password protection, the lock-out delay, password change and the scan history.
 * Turning protection on or off and changing the password first ask for the current password.
 */
public class SettingsPageActivity extends MenuActivity {

	private static final String LOGTAG = "SettingsPageActivity";

	/**
	 * Values are in milliseconds, since labels divide by 60000. Index 1 must stay the default,
	 * because getLockOutDelayPosition falls back to 1.
	 */
	private static final long[] LOCKOUT_DELAYS = new long[] { AppConstants.LOCKOUT_DELAY_MIN,
			AppConstants.LOCKOUT_DELAY_DEFAULT, AppConstants.LOCKOUT_DELAY_MAX };

	private static final int ACTION_NONE = 0;
	private static final int ACTION_ENABLE_PASSWORD = 1;
	private static final int ACTION_DISABLE_PASSWORD = 2;
	private static final int ACTION_CHANGE_PASSWORD = 3;

	/**
	 * The action that runs once the current password is confirmed.
	 */
	private int pendingAction = ACTION_NONE;

	private CheckBox passwordProtection;
	private Spinner lockOutDelay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.settings_page, frameLayout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (savedInstanceState != null) {
			// The password screen may return to a recreated instance, so the awaited action must
			// survive. Otherwise the result would arrive as ACTION_NONE and be dropped.
			pendingAction = savedInstanceState.getInt("pendingAction", ACTION_NONE);
		}

		passwordProtection = (CheckBox) findViewById(R.id.passwordProtection);
		passwordProtection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The box shows the stored state until the change is confirmed.
				boolean enable = passwordProtection.isChecked();
				passwordProtection.setChecked(!enable);
				// If the confirmation is cancelled, the box keeps the state restored above.
				confirmPassword(enable ? ACTION_ENABLE_PASSWORD : ACTION_DISABLE_PASSWORD);
			}
		});

		String[] labels = new String[LOCKOUT_DELAYS.length];
		for (int i = 0; i < LOCKOUT_DELAYS.length; i++) {
			// Integer division drops seconds: 300000 ms shows as 5, and a delay under one minute
			// shows as 0.
			labels[i] = getString(R.string.settings_lockout_minutes, (int) (LOCKOUT_DELAYS[i] / 60000));
		}
		ArrayAdapter<String> delayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
		delayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		lockOutDelay = (Spinner) findViewById(R.id.lockOutDelay);
		lockOutDelay.setAdapter(delayAdapter);
		lockOutDelay.setSelection(getLockOutDelayPosition(SessionManager.getInstance().getLockOutDelay()));
		lockOutDelay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also called for the initial selection, which must not overwrite a delay that is not
				// in the list.
				if (position != getLockOutDelayPosition(SessionManager.getInstance().getLockOutDelay())) {
					Log.d(LOGTAG, "lock-out delay=" + LOCKOUT_DELAYS[position]);
					SessionManager.getInstance().setLockOutDelay(LOCKOUT_DELAYS[position]);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		findViewById(R.id.changePasswordBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmPassword(ACTION_CHANGE_PASSWORD);
			}
		});

		findViewById(R.id.scanHistoryBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(SettingsPageActivity.this, ScanHistoryListActivity.class));
			}
		});

		showPasswordState();
	}

	@Override
	protected String getMenuTitle() {
		return getString(R.string.tabs_settings);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("pendingAction", pendingAction);
	}

	private void showPasswordState() {
		boolean enabled = !SessionManager.getInstance().isPasswordDisabled();
		passwordProtection.setChecked(enabled);
		// Without a password there is no lock-out.
		lockOutDelay.setEnabled(enabled);
	}

	/**
	 * Returns the list position of the given delay, or of the default delay when it is not listed.
	 */
	private static int getLockOutDelayPosition(long delay) {
		// Index of LOCKOUT_DELAY_DEFAULT in LOCKOUT_DELAYS. If a delay were listed twice, its last
		// position wins.
		int position = 1;
		for (int i = 0; i < LOCKOUT_DELAYS.length; i++) {
			if (LOCKOUT_DELAYS[i] == delay) {
				position = i;
			}
		}
		return position;
	}

	private void confirmPassword(int action) {
		pendingAction = action;
		Intent intent = new Intent(this, CheckPasswordActivity.class);
		intent.putExtra(CheckPasswordActivity.PASSWORD_CONFIRMATION, true);
		intent.putExtra(CheckPasswordActivity.DONT_SHOW_QUICK_VIEW, true);
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_CHECK_PASSWORD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);

		switch (requestCode) {
		case AppConstants.ACTIVITY_ID_CHECK_PASSWORD:
			// The action is read and cleared before acting, so a later result from the same
			// request cannot repeat it.
			int action = pendingAction;
			pendingAction = ACTION_NONE;
			if (resultCode == RESULT_OK) {
				switch (action) {
				case ACTION_ENABLE_PASSWORD:
					SessionManager.getInstance().enablePassword();
					break;
				case ACTION_DISABLE_PASSWORD:
					// Keeps the password that the confirmation has just logged in with.
					SessionManager.getInstance().disablePassword();
					break;
				case ACTION_CHANGE_PASSWORD:
					// Only the confirmation happens here. Whether the password actually changed
					// comes back under ACTIVITY_ID_PASSWORD_CHANGE.
					startActivityForResult(new Intent(this, ChangePasswordActivity.class), AppConstants.ACTIVITY_ID_PASSWORD_CHANGE);
					break;
				}
				// Runs for all three actions, so the box and the delay spinner follow the stored
				// state.
				showPasswordState();
			}
			break;
		case AppConstants.ACTIVITY_ID_PASSWORD_CHANGE:
			if (resultCode == RESULT_OK) {
				showConfirmationToast(R.string.settings_password_changed);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
