/*
 * Shows the EULA text passed in the "eulaText" extra and handles acceptance or refusal. accept
 * stores the acceptance time. It then either updates the device through the registration base
 * class, or finishes with RESULT_OK and asks the main activity to prompt for demographic info.
 * decline and the back button both open the declined dialog. Confirming that dialog finishes the
 * main activity, deletes all session data and finishes this page with RESULT_CANCELED.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.ui.dialog.EulaDeclinedDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;

public class EulaPageActivity extends RegistrationBaseActivity {

	private EulaDeclinedDialog eulaDeclinedDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		super.setContentView(R.layout.eula_page);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		findViewById(R.id.header).setVisibility(View.GONE);
		
		TextView txt = ((TextView) findViewById(R.id.eulaText));
		txt.setText(getIntent().getStringExtra("eulaText"));
	}

	@Override
	protected void registerDialogs() {
		super.registerDialogs();
		
		registerDialog(eulaDeclinedDialog = new EulaDeclinedDialog(this));
		
	}
	
	/**
	 * Any other dialog, or any result other than RESULT_OK from the declined dialog, is ignored
	 * and leaves the user on the EULA page.
	 */
	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int result){
		if(eulaDeclinedDialog.getDialogId() == dialog.getDialogId() && result == Activity.RESULT_OK){
			WalletMain.getMainActivity().finish();			
			SessionManager.getInstance().deleteAllData();
			finish(Activity.RESULT_CANCELED);
		}
	}

	public void accept(View v){
		ApplicationSettings.getInstance().setEulaAcceptedNow();
		String url = SessionManager.getInstance().getDemographicProfileUrl();
		// An empty profile URL counts as absent. With a URL set, the device update runs at once;
		// it also runs in the last branch, when there is no profile at all. Only a stored profile
		// with no URL finishes here and hands over to the demographic prompt.
		if(url != null && url.length() > 0){
			super.updateDevice(SessionManager.getInstance().getPassword());
		}else if(SessionManager.getInstance().getDemographicProfile() != null){
			finish(Activity.RESULT_OK);
			WalletMain.getMainActivity().promptForDemographicInfo();
		}else{
			super.updateDevice(SessionManager.getInstance().getPassword());
		}
	}
	
	public void decline(View v){
		showDialog(eulaDeclinedDialog.getDialogId());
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
		super.updateDevice(SessionManager.getInstance().getPassword());
	}
	
	@Override
	public void onInvalidPassword(int attemptsLeft) {
		super.onFailed();
	}
	
	@Override
	public void onBackPressed() {
		//User pressed back button
		decline(null);
	}
	
	/**
	 * The result code from the demographic URL activity is not checked, so the device update runs
	 * with the stored password whatever that page returned.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == AppConstants.ACTIVITY_ID_DEMOGRAPHIC_URL){
			super.updateDevice(SessionManager.getInstance().getPassword());
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
}
