/*
 * Lets the user either start a barcode scan or back out, using two buttons inside its own layout
 * rather than standard dialog buttons. The scan button reports BUTTON_POSITIVE to the inherited
 * onClick and the cancel button reports BUTTON_NEGATIVE. Each then dismisses the dialog itself,
 * because layout buttons do not close an AlertDialog on their own.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.synovan.walgo.R;

public class BarcodeTypeDialog extends ManagedActivityDialog
{
	public BarcodeTypeDialog(final ManagedDialogsActivity activity) 
	{
		super(activity, Dialogs.DIALOG_ID_BARCODE_TYPE_SELECTION);
	}	
	
	@Override
	public Dialog create() 
	{
		final Context  ctx = getActivity();
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.dialog_barcode_type_selection, null);
		
		// Declared final so that the anonymous listeners below can capture it to report and
		// dismiss.
		final AlertDialog dialog = new AlertDialog.Builder(ctx).create();
		dialog.setTitle(R.string.other_card_scan_barcode_title);
		dialog.setView(view);
		dialog.setIcon(R.drawable.logo_icon);	
		
		view.findViewById(R.id.scanBtn).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				BarcodeTypeDialog.this.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				BarcodeTypeDialog.this.onClick(dialog, AlertDialog.BUTTON_NEGATIVE);
				dialog.dismiss();
			}
		});
				
		return dialog;
	}

	@Override
	public void prepare(Dialog dialog) {}	

	@Override
	public void onClickHook(int which) {}
}
