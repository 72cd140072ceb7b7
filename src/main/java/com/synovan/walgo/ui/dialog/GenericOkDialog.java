/*
 * A plain alert with a caller-chosen title and message and an OK button; all other behavior comes
 * from GenericManagedAlertDialog.
 */
package com.synovan.walgo.ui.dialog;

import com.synovan.walgo.R;

public class GenericOkDialog extends GenericManagedAlertDialog 
{
	private final int titleId;
	
	public GenericOkDialog(ManagedDialogsActivity inActivity, int inDialogId, int title,  int message) 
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
		return R.string.ok;
	}	
}
