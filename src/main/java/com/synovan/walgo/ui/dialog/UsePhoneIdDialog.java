package com.synovan.walgo.ui.dialog;

import com.synovan.walgo.R;

/**
 * Explains that the phone number serves as the wallet's ID, with the given message, and asks
 * whether to go on.
 */
public class UsePhoneIdDialog extends GenericYesNoDialog
{
	public UsePhoneIdDialog(ManagedDialogsActivity activity, int messageResId)
	{
		super(activity, DIALOG_ID_USE_PHONE_ID_YES_NO, R.string.dialog_use_phone_id_title, messageResId);
	}
}
