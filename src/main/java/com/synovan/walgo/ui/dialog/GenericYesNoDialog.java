/*
 * Turns the generic alert into a yes/no question. The positive button reads Yes, and create adds a
 * No button after the base class has built the dialog. Back is reported as BUTTON_NEGATIVE, so it
 * counts as No. The title and message come from the resource IDs given to the constructor.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.synovan.walgo.R;

public class GenericYesNoDialog extends GenericManagedAlertDialog implements DialogInterface.OnCancelListener
{
	private final int titleId;

	public GenericYesNoDialog(final ManagedDialogsActivity inActivity, final int inDialogId, final int title, final int message) 
	{
        super(inActivity, inDialogId, message);
        this.titleId = title;
	}

	@Override
	protected int getTitle() 
	{		
		return this.titleId;
	}

	@Override
	protected int getPositiveButtonTextId() 
	{		
		return R.string.yes;
	}
	
	@Override
	public Dialog create() 
	{
		AlertDialog dialog = (AlertDialog) super.create();		
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getText(R.string.no), this);	
        dialog.setOnCancelListener(this);
        
        return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) 
	{		
		onClick(dialog, AlertDialog.BUTTON_NEGATIVE);		
	}
}
