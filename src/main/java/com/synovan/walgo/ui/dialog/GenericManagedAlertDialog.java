/*
 * Base class for simple alerts that show one message under a title with a positive button. Every
 * constructor ends in the four-argument one, which stores the message and an optional custom view.
 * With a custom view, the message goes into its TextView with the id text; otherwise it goes into
 * the standard message area. Subclasses change the title and button label through getTitle and
 * getPositiveButtonTextId. Because prepare writes the current message again on each showing,
 * calling setAlertMessage between showings takes effect.
 */
package com.synovan.walgo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.R;

public class GenericManagedAlertDialog extends ManagedActivityDialog implements Dialogs
{
	private CharSequence alertMessage = null;
	
	private Context ctx = null;
	
	private View customView;
	
    public GenericManagedAlertDialog(final ManagedDialogsActivity inActivity, final int inDialogId, final String inAlertMessage, View customView) 
    {
		super(inActivity, inDialogId);
		this.ctx = inActivity;
		this.alertMessage = inAlertMessage;
		
		this.customView = customView;
	}
    
    public GenericManagedAlertDialog(final ManagedDialogsActivity inActivity, final int inDialogId, final int inAlertMessageStringId) 
    {
    	// The string resource is resolved here, so from then on the stored message is fixed text.
    	this(inActivity, inDialogId, inActivity.getString(inAlertMessageStringId));
	}


	public GenericManagedAlertDialog(final ManagedDialogsActivity inActivity, final int inDialogId, final String inAlertMessage) 
	{
		this(inActivity, inDialogId, inAlertMessage, null);
	}
	
	public GenericManagedAlertDialog(final ManagedDialogsActivity inActivity, final int inDialogId, final String inAlertMessage, final int resource) 
	{
		this(inActivity, inDialogId, inAlertMessage, getView(inActivity, resource));
	}

	/**
	 * Must be static because it is called inside the arguments of this(...), where Java allows no
	 * instance methods. A resource of 0 or less gives no view, so the dialog falls back to a plain
	 * message.
	 */
	private static View getView(Context context, int resource) 
	{
		View view = null;

		if (resource > 0)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(resource, null);
		}

		return view;
	}

	public Dialog create() 
	{		
		AlertDialog.Builder b = new AlertDialog.Builder(ctx);
		
		b.setTitle(getTitle());		
		
		if (customView != null)
		{
			b.setView(customView);
			TextView textView = (TextView)customView.findViewById(R.id.text);
			textView.setText(alertMessage);
		}
		else
		{	
			b.setMessage(alertMessage);
		}
		
		b.setPositiveButton(getPositiveButtonTextId(), this);
		b.setIcon(R.drawable.logo_icon);

		return b.create();
	}	
	
	protected int getPositiveButtonTextId() 
	{
		return R.string.ok;
	}

	protected int getTitle() 
	{
		return R.string.alert;
	}		

	@Override
	public void onClickHook(final int which)
	{
	
	}
	
	@Override
	public void prepare(Dialog d) 
	{
		AlertDialog ad = (AlertDialog) d;
		if (customView != null)
		{
			((TextView)customView.findViewById(R.id.text)).setText(this.alertMessage);
		}
		else
		{
			ad.setMessage(this.alertMessage);
		}
	}
	
	public void setAlertMessage(String inAlertMessage)
	{
		this.alertMessage = inAlertMessage;
	}
}
