/*
 * Builds a read-only information dialog showing the app version, the configured host description,
 * and the registered phone number's local number and country code. create inflates the layout,
 * fills its text views from Config, the wallet application and ApplicationSettings, and adds a
 * single OK button. prepare and onClickHook do nothing, so every value is read only when the
 * dialog is first created and stays the same on later showings.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.Config;
import com.synovan.walgo.R;
import com.synovan.walgo.domain.PhoneNumber;

public class AboutDialog extends ManagedActivityDialog implements Dialogs
{
	private final ManagedDialogsActivity ctx;
	
	public AboutDialog(ManagedDialogsActivity activity) 
	{		
		super(activity, DIALOG_ID_ABOUT);
		// Kept as a ManagedDialogsActivity rather than a plain Context so that create can reach
		// getWalletApplication for the version string.
		this.ctx = activity;
	}

	@Override
	public Dialog create() 
	{		
		final Config config = Config.instance();		
						
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.dialog_about, null);
		
        AlertDialog ad = new AlertDialog.Builder(ctx).create();        
		
		ad.setTitle(R.string.dialog_about_title);		
		ad.setView(view);
		ad.setIcon(R.drawable.logo_icon);		
		ad.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.ok), this);
		
		TextView version = (TextView) view.findViewById(R.id.version);		
		version.setText(ctx.getResources().getString(R.string.dialog_about_version, ctx.getWalletApplication().getAppVersion()));
		
			
		
		TextView host = (TextView) view.findViewById(R.id.host);
		host.setText(config.getHostDescription());			
		
		// One PhoneNumber feeds both the registered number line and the country line, which shows
		// the numeric country code as text.
		PhoneNumber phoneNumber = ApplicationSettings.getInstance().getPhoneNumber();		

		TextView registeredNumber = (TextView) view.findViewById(R.id.registeredNumber);		
		registeredNumber.setText(ctx.getResources().getString(R.string.dialog_about_registered_number, phoneNumber.getLocalNumber()));		

		TextView country = (TextView) view.findViewById(R.id.country);		
		country.setText(ctx.getResources().getString(R.string.dialog_about_country, Integer.toString(phoneNumber.getCountryCode())));
				
		TextView localNumber = (TextView)view.findViewById(R.id.localNumber);		
		// The layout's separate local number view is hidden, because the local number already
		// appears inside the registered number line.
		localNumber.setVisibility(View.GONE);
		
		return ad;
    }

	@Override
	public void prepare(Dialog dialog) 
	{
		
	}

	@Override
	public void onClickHook(int which) 
	{
		 
	}
}
