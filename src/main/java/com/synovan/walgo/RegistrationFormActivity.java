/*
 * Runs device registration in two steps on one screen: first a country plus a local phone or
 * membership number typed twice, then a password, by toggling two layout sections. onCreate
 * restores the step, the popup flag and the chosen country from saved state, or seeds them from
 * the stored phone number or the device locale. createPassword checks the number through
 * validatePhoneNumber and stores it, then either moves to the password step or, in demo mode, sets
 * a fixed password and calls registerDevice at once. register does the same after validatePassword
 * succeeds. Base-class outcome callbacks switch back to the matching step and show an error.
 */
package com.synovan.walgo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synovan.walgo.domain.PhoneNumber;
import com.synovan.walgo.ui.dialog.CountryCodesDialog;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.UsePhoneIdDialog;
import com.synovan.walgo.utils.CountryCodeItem;
import com.synovan.walgo.utils.DefaultEditorActionListener;
import com.synovan.walgo.utils.PhoneNumberUtils;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistrationFormActivity extends RegistrationBaseActivity {
	private static final String LOGTAG = "RegistrationFormActivity";

	/**
	 * True while the password section is shown; written in onSaveInstanceState so a recreated
	 * activity reopens on the same step.
	 */
	private boolean passwordCreateMode = false;
	/**
	 * While false, onStart shows the phone-use popup once and sets it true; pre-filling a stored
	 * number also sets it true, so that popup is skipped.
	 */
	private boolean dontShowUsePhone = Config.instance().dontShowUsePhonePrompt();

	/**
	 * Selected country; a code of 0 means none chosen, which validatePhoneNumber rejects unless
	 * the country picker is disabled.
	 */
	private CountryCodeItem countryCode;

	private CountryCodesDialog countryCodesDialog;
	private Dialog usePhoneDialog;

	@Override
	protected void registerDialogs() {
		super.registerDialogs();
		// The reference is kept so dialogFinished can match the picker by id and read its
		// selection.
		registerDialog(countryCodesDialog = new CountryCodesDialog(this));
		registerDialog(new UsePhoneIdDialog(this,
				R.string.dialog_registration_why_phone_number));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// A recreated instance reads the bundle keys written in onSaveInstanceState; otherwise
		// defaults come from settings or the locale.
		if (savedInstanceState != null) {
			passwordCreateMode = savedInstanceState.getBoolean("passwordMode");
			dontShowUsePhone = savedInstanceState
					.getBoolean("dontShowUsePhone");
			countryCode = (CountryCodeItem) savedInstanceState
					.getSerializable("countryCode");
		} else {
			PhoneNumber phoneNumber = ApplicationSettings.getInstance()
					.getPhoneNumber();
			// A stored number is reused only with a non-empty local part and a positive country
			// code; one with code 0 falls through to the locale or empty branch.
			if (phoneNumber != null
					&& phoneNumber.getLocalNumber().length() > 0
					&& phoneNumber.getCountryCode() > 0) {
				countryCode = new CountryCodeItem(phoneNumber.getCountry(),
						phoneNumber.getCountryCode());
				if (StringUtils.hasLength(phoneNumber.getLocalNumber())) {
					// Both fields get the same text so the match check in validatePhoneNumber
					// passes without retyping.
					EditText phone1 = (EditText) findViewById(R.id.phone_field);
					EditText phone2 = (EditText) findViewById(R.id.confirm_phone_field);
					phone1.setText(phoneNumber.getLocalNumber());
					phone2.setText(phoneNumber.getLocalNumber());
					dontShowUsePhone = true;
				}
			} else {
				if (Config.instance().useDefaultLocaleCountryCode()) {
					countryCode = makeCountryCodeItemFromLocale();
				} else {
					// Empty name with code 0 leaves the user to pick a country before the number
					// is accepted.
					countryCode = new CountryCodeItem("", 0);
				}
			}
		}

		TextView countryDropDown = (TextView) findViewById(R.id.country);
		// When the picker is disabled it is hidden, and validatePhoneNumber takes the code from
		// the configured default instead.
		if (Config.instance().isCountryCodeDisabled()) {
			countryDropDown.setVisibility(View.GONE);
		} else {

			if (StringUtils.hasLength(countryCode.country)) {
				countryDropDown.setText(countryCode.country);
			}
			countryDropDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(Dialogs.DIALOG_ID_COUNTRY_CODES);
				}
			});
		}

		TextView confirmPhone = (TextView) findViewById(R.id.confirm_phone_field);
		// Done or Enter on the confirmation field submits the phone step the same way the
		// on-screen button does.
		confirmPhone
				.setOnEditorActionListener(new DefaultEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							createPassword(null);
						}
						return super.onEditorAction(v, actionId, event);
					}

					@Override
					protected void handleEnterKey(TextView v) {
						createPassword(null);
					}
				});

		// The step shown follows the restored flag, which is false on a first launch.
		if (isPasswordCreateMode()) {
			gotoCreatePassword();
		} else {
			gotoCreatePhone();
		}
	}

	@Override
	protected CharSequence getProgressMessage() {
		return getResources().getString(
				R.string.dialog_registration_progress_msg);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!dontShowUsePhone) {
			// The flag is set before showing, so later onStart calls, and saved state, skip the
			// popup.
			dontShowUsePhone = true;
			final Dialog dialog = new Dialog(this, R.style.NoTitleDialog) {
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					// Any touch on the popup cancels it, which in turn fires the dismiss listener
					// below.
					cancel();
					return true;
				}
			};

			dialog.setCancelable(true);
			dialog.setContentView(R.layout.phone_use);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					findViewById(R.id.country).requestFocus();
				}
			});
			dialog.show();
			usePhoneDialog = dialog;
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the popup if it is still up so it does not outlive the activity.
		if (usePhoneDialog != null) {
			usePhoneDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Sets the flag as well as the views, so onSaveInstanceState records the step actually shown.
	 */
	private void gotoCreatePassword() {
		passwordCreateMode = true;
		TextView title = (TextView) findViewById(R.id.title);
		LinearLayout phoneView = (LinearLayout) findViewById(R.id.registraion_phone);
		LinearLayout passwordView = (LinearLayout) findViewById(R.id.registraion_password);

		phoneView.setVisibility(View.GONE);
		passwordView.setVisibility(View.VISIBLE);

		title.setText(R.string.dialog_initial_new_password_msg);
	}

	private void gotoCreatePhone() {
		passwordCreateMode = false;
		TextView title = (TextView) findViewById(R.id.title);
		LinearLayout phoneView = (LinearLayout) findViewById(R.id.registraion_phone);
		LinearLayout passwordView = (LinearLayout) findViewById(R.id.registraion_password);

		passwordView.setVisibility(View.GONE);
		phoneView.setVisibility(View.VISIBLE);

		title.setText(R.string.dialog_registration_enter_phone_number);
	}

	/**
	 * Returns null after giving feedback, or a PhoneNumber. Checks run in order: a country is
	 * chosen or the picker is disabled, then the first entry passes the phone or membership rule
	 * chosen by config, then both entries match after normalize. A missing country only focuses
	 * and shakes the country field, with no error text.
	 */
	private PhoneNumber validatePhoneNumber() {
		PhoneNumber phoneNumber = null;

		EditText phoneText1 = (EditText) findViewById(R.id.phone_field);
		EditText phoneText2 = (EditText) findViewById(R.id.confirm_phone_field);

		String localNumber1 = phoneText1.getText().toString();
		String localNumber2 = phoneText2.getText().toString();

		if (countryCode.code > 0 || Config.instance().isCountryCodeDisabled()) {
			if (Config.instance().isPhoneNumberIds()) {
				if (!PhoneNumberUtils.isValid(localNumber1)) {
					Log.d(LOGTAG, "phone number is too short or too long");
					displayError(R.string.dialog_errormsg_wrong_phone_number);
					phoneText1.startAnimation(AnimationUtils.loadAnimation(
							this, R.anim.shake));
					return phoneNumber;
				}
			} else {
				// In membership-id mode leading zeros are stripped from both entries first, so
				// "00123" is checked as "123".
				localNumber1 = localNumber1.replaceFirst("^0*", "");
				localNumber2 = localNumber2.replaceFirst("^0*", "");

				if (!PhoneNumberUtils.isValidMembershipId(localNumber1)) {
					Log.d(LOGTAG, "Membership number is too short or too long");
					displayError(R.string.dialog_errormsg_invalid_member_id);
					phoneText1.startAnimation(AnimationUtils.loadAnimation(
							this, R.anim.shake));
					return phoneNumber;
				}
			}

			// Only the first entry is format-checked; the second must equal it after both go
			// through PhoneNumberUtils.normalize.
			if (!PhoneNumberUtils.normalize(localNumber1).equals(
					PhoneNumberUtils.normalize(localNumber2))) {
				Log.d(LOGTAG, "phone numbers are different");
				displayError(R.string.dialog_errormsg_phone_numbers_not_the_same);
				phoneText1.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.shake));
				phoneText2.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.shake));
				return phoneNumber;
			}

			String defaultCountryCode = Config.instance()
					.getDefaultCountryCode();
			int code;

			if (Config.instance().isCountryCodeDisabled()) {
				// The configured default is parsed as an int; a non-numeric value throws
				// NumberFormatException here.
				code = Integer.parseInt(defaultCountryCode);
			} else {
				code = countryCode.code;
			}

			phoneNumber = new PhoneNumber();
			phoneNumber.setCountry(countryCode.country);
			phoneNumber.setCountryCode(code);
			// The stored number is the decimal code followed by the normalized local part; for
			// code 44 and a normalized local part of 7700900 it is "447700900".
			phoneNumber.setNumber(code
					+ PhoneNumberUtils.normalize(localNumber1));

			displayTitle();

		} else {
			View countryField = findViewById(R.id.country);
			Log.d(LOGTAG, "country is not selected");
			countryField.requestFocus();
			countryField.setSelected(true);
			countryField.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.shake));
		}
		return phoneNumber;
	}

	/**
	 * Runs when the phone step is submitted; nothing happens past validation when
	 * validatePhoneNumber returns null.
	 */
	public void createPassword(View view) {
		PhoneNumber phoneNumber = validatePhoneNumber();
		if (phoneNumber != null) {
			ApplicationSettings.getInstance().setPhoneNumber(phoneNumber);
			if (Config.instance().isDemoMode()) {
				// Demo mode skips the password step with a fixed password and registers straight
				// away.
				SessionManager.getInstance().createPassword("qqqq");
				if (!Config.instance().isDefaultPasswordProtectionEnabled()) {
					SessionManager.getInstance().disablePassword();
				}
				registerDevice();
			} else {
				gotoCreatePassword();
			}
		}
	}

	public void register(View view) {
		String password = validatePassword();
		if (password != null) {
			SessionManager.getInstance().createPassword(password);
			// A password is always created first; protection is then switched off when config
			// turns default protection off.
			if (!Config.instance().isDefaultPasswordProtectionEnabled()) {
				SessionManager.getInstance().disablePassword();
			}
			super.registerDevice();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("passwordMode", passwordCreateMode);
		outState.putBoolean("dontShowUsePhone", dontShowUsePhone);
		outState.putSerializable("countryCode", countryCode);
	}

	private boolean isPasswordCreateMode() {
		return passwordCreateMode;
	}

	/**
	 * Two lookups: the countries array, split on "=", maps the locale's ISO country code to a
	 * name, with the last match winning. The country_codes array, split on "=", is then searched
	 * for a label whose normalized form equals that name, and its code is parsed. An unmatched
	 * locale yields an empty item with code 0.
	 */
	private CountryCodeItem makeCountryCodeItemFromLocale() {
		CountryCodeItem result = new CountryCodeItem("", 0);
		Locale locale = Locale.getDefault();
		String localeISOCountryCode = locale.getCountry();
		String[] staticCountryItems = getResources().getStringArray(
				R.array.countries);

		List<String[]> staticCountryItemsList = new ArrayList<String[]>(
				staticCountryItems.length);

		for (String s : staticCountryItems) {
			staticCountryItemsList.add(s.split("="));
		}

		// If the locale matches nothing this stays empty, and only a label normalizing to "" could
		// match below.
		String countryName = "";
		for (String[] codeCountry : staticCountryItemsList) {
			if (codeCountry[1].equals(localeISOCountryCode)) {
				countryName = codeCountry[0];
			}
		}

		String[] staticCountryCodeItems = getResources().getStringArray(
				R.array.country_codes);

		for (String item : staticCountryCodeItems) {
			String[] str = item.split("=");
			if (countryName.equals(getNormalizedCountry(str[0]))) {
				return new CountryCodeItem(str[0], Integer.parseInt(str[1]));
			}
		}

		return result;
	}

	/**
	 * Drops a trailing parenthesised part and trims, e.g. "Name (Alt)" becomes "Name"; because the
	 * test is i > 0, a "(" at index 0 is kept.
	 */
	private String getNormalizedCountry(String country) {
		int i = country.lastIndexOf("(");
		if (i > 0) {
			country = country.substring(0, i);
		}
		return country.trim();
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int button) {
		Log.d(LOGTAG, "dialog " + dialog + " finished by button=" + button);
		// Only the country picker is handled here; every other dialog goes to the base class.
		if (dialog.getDialogId() == countryCodesDialog.getDialogId()) {
			if (button == Dialog.BUTTON_POSITIVE) {
				CountryCodeItem selectedCountry = countryCodesDialog
						.getSelectedCountry();
				// A null selection leaves the earlier choice and label unchanged.
				if (selectedCountry != null) {
					countryCode = selectedCountry;
					TextView countryDropDown = (TextView) findViewById(R.id.country);
					if (StringUtils.hasLength(selectedCountry.country)) {
						countryDropDown.setText(selectedCountry.country);
					} else {
						countryDropDown
								.setText(R.string.dialog_registration_select_country);
					}
				}
			}
		} else {
			super.dialogFinished(dialog, button);
		}
	}

	@Override
	protected void onPermanentHostLockout() {
		// A permanent lockout sends the user to the forgot-password flow.
		forgotPassword(null);
	}

	@Override
	public void onUnauthorized() {
		gotoCreatePassword();
		// -1 is passed as the tries-left count.
		displayInvalidPasswordError(-1);
	}

	@Override
	public void onInvalidPassword(int triesLeft) {
		gotoCreatePassword();
		displayInvalidPasswordError(triesLeft);

		EditText pwdText = (EditText) findViewById(R.id.password_field);
		EditText confPwdText = (EditText) findViewById(R.id.confirm_password_field);
		pwdText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		confPwdText.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.shake));
		// Both password fields are cleared and focus returns to the first, so the user retypes
		// both.
		pwdText.setText("");
		pwdText.requestFocus();
		confPwdText.setText("");
	}

	@Override
	public void onInvalidPhoneNumber() {
		// Server-side rejections of the number return to the phone step before showing the error.
		gotoCreatePhone();
		displayError(R.string.dialog_errormsg_wrong_phone_number);
	}

	@Override
	public void onInvitationOnly() {
		gotoCreatePhone();
		displayError(R.string.dialog_errormsg_invitation_only);
	}

	@Override
	public void onRetry() {
		// A retry restarts from the phone step with no message.
		gotoCreatePhone();
	}
}
