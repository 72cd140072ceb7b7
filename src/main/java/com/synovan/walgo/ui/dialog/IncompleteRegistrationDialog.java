/*
 * Shows a fixed title and message under DIALOG_ID_INCOMPLETE_REGISTRATION, with a single positive
 * button labelled by the exit string. Everything else comes from GenericManagedAlertDialog.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;

import com.synovan.walgo.R;

public class IncompleteRegistrationDialog extends GenericManagedAlertDialog
{
	public IncompleteRegistrationDialog(ManagedDialogsActivity inActivity) 
	{
        super(inActivity, DIALOG_ID_INCOMPLETE_REGISTRATION, R.string.dialog_incomplete_registration_msg);
	}
	
	@Override
	public Dialog create() 
	{
		AlertDialog dialog = (AlertDialog) super.create();
		dialog.setIcon(R.drawable.logo_icon);
		
		return dialog;		
	}		
	
	@Override
	protected int getTitle() 
	{		
		return R.string.dialog_incomplete_registration_title;
	}
	
	@Override
	protected int getPositiveButtonTextId() 
	{		
		// Only the label changes; the button is still BUTTON_POSITIVE, so click handlers see it as
		// OK.
		return R.string.exit;
	}
}
