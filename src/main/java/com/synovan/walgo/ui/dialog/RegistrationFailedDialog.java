package com.synovan.walgo.ui.dialog;

import com.synovan.walgo.R;

/**
 * Tells the user that registration failed and asks whether to try again; Yes is the retry.
 */
public class RegistrationFailedDialog extends GenericYesNoDialog
{
	public RegistrationFailedDialog(ManagedDialogsActivity activity)
	{
		super(activity, DIALOG_ID_REGISTRATION_FAILED, R.string.dialog_registration_failed_title, R.string.dialog_registration_failed_msg);
	}
}
