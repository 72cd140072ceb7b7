/*
 * Drives registration or unlock through external web pages opened by invokeUrl, and reads a token
 * and secret from SessionManager when those pages return. With the authUnlock extra set, it opens
 * the unlock URL, or registers directly in demo mode without default password protection; a good
 * return logs in with the secret. Otherwise startRegistration either registers directly with a
 * placeholder password when no phone number is stored, or opens the registration URL. A return
 * from the registration URL makes the secret the password and updates the device. onSuccess then
 * finishes, or reopens the registration URL while the password is still the placeholder.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.synovan.walgo.domain.PhoneNumber;

public class ExternalAuthPreRegistrationActivity extends
		RegistrationBaseActivity {

	public static final String AUTH_UNLOCK = "authUnlock";
	/**
	 * Marks a password created only so registration can proceed; onSuccess compares against it to
	 * tell whether a real password has been set yet.
	 */
	private static final String PLACEHOLDER_PW = "placeholderPW";
	private boolean unlockMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.external_auth_initialize_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setPageTitle("Initializing.  Please wait.");
		
		Intent intent = getIntent();
		unlockMode = intent.getBooleanExtra(AUTH_UNLOCK, false);
		
		if(unlockMode){
			if(Config.instance().isDemoMode() && !Config.instance().isDefaultPasswordProtectionEnabled()){
				registerDevice();
			}else{
				invokeAuthUrl();
			}
		} else{
			startRegistration();
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (requestCode == AppConstants.ACTIVITY_ID_EXTERNAL_REGISTRATION_URL) {			
			if (Activity.RESULT_OK == resultCode) {
				ApplicationSettings.getInstance().setRegistrationUrlInvoked(true);
				String externalAuthToken = SessionManager.getInstance().getExternalAuthToken();
				String externalAuthSecret = SessionManager.getInstance().getExternalAuthSecret();
				// A missing or empty token or secret means the page finished without supplying
				// credentials, so the registration page is opened again instead of continuing.
				if (externalAuthToken == null || externalAuthToken.length() == 0 
						|| externalAuthSecret == null || externalAuthSecret.length() == 0) {
					// resend pre-reg msg
					invokeRegistrationUrl();
					return;
				}
				// The secret becomes the session password before the device update, so the update
				// and later onSuccess check both see the real password rather than the
				// placeholder.
				SessionManager.getInstance().changePassword(externalAuthSecret);				
				super.updateDevice(externalAuthSecret);
			} else {
				finish(Activity.RESULT_CANCELED);				
			}
		}else if(requestCode == AppConstants.ACTIVITY_ID_EXTERNAL_AUTH_URL){
			if (Activity.RESULT_OK == resultCode) {				
				String externalAuthToken = SessionManager.getInstance().getExternalAuthToken();
				String externalAuthSecret = SessionManager.getInstance().getExternalAuthSecret();
				if (externalAuthToken == null || externalAuthToken.length() == 0	
						|| externalAuthSecret == null || externalAuthSecret.length() == 0) {
					invokeAuthUrl();
					return;
				}				
				// The secret is cleared from the session before it is used to log in, so it does
				// not stay stored after the unlock.
				SessionManager.getInstance().setExternalAuthSecret(null);
				login(externalAuthSecret);
			} else {
				finish(Activity.RESULT_CANCELED);				
			}
		}				
	}	
	
	protected void onSuccess(String password){
		// Example: outside demo mode, a stored password equal to "placeholderPW" goes to the
		// registration URL, as does a null password; any other non-null password marks
		// registration done and finishes with RESULT_OK.
		if(Config.instance().isDemoMode()  || 
				(SessionManager.getInstance().getPassword() != null && 
				!PLACEHOLDER_PW.equals(SessionManager.getInstance().getPassword())) ){
			//app pass secured or External Auth on Unlock with temp password
			if(Config.instance().isDemoMode() && !Config.instance().isDefaultPasswordProtectionEnabled()){
				//in demo mode, we have set the placeholder PW
				SessionManager.getInstance().disablePassword();					
			}
			SessionManager.getInstance().setExternalAuthSecret(null);
			ApplicationSettings.getInstance().setRegistrationStatus(ApplicationSettings.REG_STATUS_YES);		
			finish(Activity.RESULT_OK);
		}else{
			invokeRegistrationUrl();			
		}		
	}
	
	@Override
	public void onUnauthorized() {
		super.onFailed();
	}

	@Override
	public void onInvalidPhoneNumber() {
		super.onFailed();
	}
	
	@Override
	public void onRetry() {
		if(unlockMode){
			invokeAuthUrl();
		}else{
			startRegistration();
		}
	}

	@Override
	public void onInvalidPassword(int attemptsLeft) {
		invokeRegistrationUrl();		
	}
		
	private void invokeRegistrationUrl() {
		String url = ApplicationSettings.getInstance().getRegistrationUrl();
		invokeUrl(url, AppConstants.ACTIVITY_ID_EXTERNAL_REGISTRATION_URL);
	}
	
	private void invokeAuthUrl(){
		String url = ApplicationSettings.getInstance().getUnlockUrl();
		invokeUrl(url, AppConstants.ACTIVITY_ID_EXTERNAL_AUTH_URL);
	}
	
	private void login(String externalAuthSecret){
		// Only LOGIN_OK finishes the activity; any other login result leaves it open with no
		// further action.
		switch(SessionManager.getInstance().login(externalAuthSecret, true)){
			case LOGIN_OK:{			
				finish(Activity.RESULT_OK);
				break;
			}			
		}
	}
	
	private void startRegistration(){
		PhoneNumber number = ApplicationSettings.getInstance().getPhoneNumber();
		// A null number object, a null number or an empty number all take the direct registration
		// branch; a placeholder password is created first only when none is set.
		if(number == null || number.getNumber() == null || number.getNumber().length() == 0){
			String pw = SessionManager.getInstance().getPassword();
			if(pw == null || pw.length() == 0){
				pw = PLACEHOLDER_PW;
				SessionManager.getInstance().createPassword(PLACEHOLDER_PW);
			}
			registerDevice();
		}else{
			invokeRegistrationUrl();
		}				
	}
	
}
