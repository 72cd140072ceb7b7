/*
 * Shows a fixed error message under a given title with one OK button, so a single class can serve
 * any dialog ID the caller assigns. The title and message are resource IDs read once in create.
 * Because prepare does nothing, they cannot change between showings.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.R;

public class ErrorMessageDialog extends ManagedActivityDialog implements Dialogs
{
	private final int messageId;
	private final int titleId;
	
	public ErrorMessageDialog(ManagedDialogsActivity activity, int id, int titleId, int messageId) 
	{
		super(activity, id);
		this.titleId = titleId;
		this.messageId = messageId;
	}

	@Override
	public Dialog create() 
	{		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_error_msg, null);
		
        AlertDialog ad = new AlertDialog.Builder(getActivity()).create();        
		
		ad.setTitle(titleId);		
		ad.setView(view);
		ad.setIcon(R.drawable.logo_icon);		
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getText(R.string.ok), this);
		
		// The dialog_error_msg layout must contain a TextView with the id error_message.
		TextView message = (TextView) view.findViewById(R.id.error_message);
		message.setText(messageId);
				
		return ad;
    }
	
	@Override
	public void onClickHook(int which) {}
	
	@Override
	public void prepare(Dialog d) {}
}
