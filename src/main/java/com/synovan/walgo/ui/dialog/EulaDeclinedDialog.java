/*
 * Shows the dialog_eula_not_accepted_msg text with Yes and No buttons. Yes is reported as
 * BUTTON_POSITIVE, and No or back as BUTTON_NEGATIVE. The class keeps the AlertDialog it builds so
 * that dismiss can close it from outside the button handlers.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.synovan.walgo.R;

public class EulaDeclinedDialog extends ManagedActivityDialog implements Dialogs, DialogInterface.OnCancelListener
{
	private final int titleId = R.string.dialog_eula_title;
	
	private final Context ctx;
	
	/**
	 * Null until create runs.
	 */
	private AlertDialog dialog;

	public EulaDeclinedDialog(ManagedDialogsActivity activity) 
	{
		super(activity, DIALOG_ID_EULA_DECLINED);
		this.ctx = activity;		
	}

	@Override
    public Dialog create()
	{		
		dialog = new AlertDialog.Builder(ctx).create();
		
		dialog.setTitle(titleId);
		dialog.setMessage(ctx.getText(R.string.dialog_eula_not_accepted_msg));		
        dialog.setIcon(R.drawable.logo_icon);		
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.yes), this);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getText(R.string.no), this);		
		
		dialog.setOnCancelListener(this);
		
        return dialog;
    }

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		onClick(dialog, AlertDialog.BUTTON_NEGATIVE);		
	}	
	
	@Override
	public void onClickHook(int which)
	{
	
	}
	
	@Override
	public void prepare(Dialog d) {}
			
	public void dismiss()
	{
		// Before create there is nothing to close, so this call does nothing.
		if (dialog != null)
			dialog.dismiss();
	}
}
