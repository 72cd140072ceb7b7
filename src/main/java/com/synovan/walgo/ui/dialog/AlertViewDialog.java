/*
 * Shows one Alert with an icon and a title chosen by its severity, plus an OK button and a delete
 * button. Callers must pass the alert to setAlert before the dialog is created, because create
 * reads it once and prepare does nothing. Cancelling is reported as OK. MyDialog rewires the
 * delete button so that it opens the delete confirmation dialog instead of reporting back through
 * this class.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Alert;

public class AlertViewDialog extends ManagedActivityDialog implements Dialogs, DialogInterface.OnCancelListener
{
	private final ManagedDialogsActivity ctx;
	
	private Alert alert;
	
	public AlertViewDialog(ManagedDialogsActivity activity) 
	{
		super(activity, DIALOG_ID_ALERT);
		this.ctx = activity;
	}

	@Override
	public Dialog create() 
	{				
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View view = inflater.inflate(R.layout.dialog_alert, null);

		MyDialog dialog = new MyDialog(ctx);
        dialog.setView(view);        
        dialog.setOnCancelListener(this);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.ok), this);
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getText(R.string.delete), this);		

		// If no alert has been set, the dialog still gets its buttons but has no title, icon or
		// message.
		if (alert != null)
		{
			// severity: 1 = generic, 2 = important, 3 = critical
			switch (alert.getSeverity())
			{
				case Alert.SEVERITY_GENERAL:
				{
					dialog.setIcon(R.drawable.alert_generic);
					dialog.setTitle(R.string.alert_generic_title);
					break;
				}
				case Alert.SEVERITY_IMPORTANT:
				{
					dialog.setIcon(R.drawable.alert_important);
					dialog.setTitle(R.string.alert_important_title);
					break;
				}
				case Alert.SEVERITY_CRITICAL:
				{
					dialog.setIcon(R.drawable.alert_critical);
					dialog.setTitle(R.string.alert_critical_title);
					break;
				}
				// For an unknown severity the dialog has no icon or title, but the message below
				// is still shown.
				default:
					/* nop */
			}

			TextView text = (TextView) view.findViewById(R.id.text);
			text.setText(alert.getMessage());
		}
		
		return dialog;
    }

	@Override
	public void prepare(Dialog dialog) 
	{

	}

	public Alert getAlert() 
	{
		return alert;
	}

	public void setAlert(Alert alert) 
	{
		this.alert = alert;
	}

	@Override
	public void onClickHook(int which) 
	{
		/* nop */
	}

	@Override
	public void onCancel(DialogInterface dialog) 
	{
		// Backing out takes the same path as pressing OK, not the delete path.
		onClick(dialog, AlertDialog.BUTTON_POSITIVE);		
	}	
	
	private final class MyDialog extends AlertDialog
	{
	    private MyDialog(Context context) 
	    {
	      super(context);
	    }
	    
	    @Override
	    protected void onCreate(Bundle savedInstanceState) 
	    {
	        // The AlertDialog buttons exist only after the base onCreate has run, so getButton
	        // must come after it.
	        super.onCreate(savedInstanceState);
	        
	        Button deleteBtn = getButton(AlertDialog.BUTTON_NEGATIVE);
	        
	        // the delete button asks for confirmation instead of closing the dialog
	        deleteBtn.setOnClickListener(new View.OnClickListener()
			{				
				@Override
				public void onClick(View v) 
				{
					AlertViewDialog.this.ctx.showDialog(DIALOG_ID_ALERT_DELETE_CONFIRMATION);
				}
			});
	    }
	}
}
