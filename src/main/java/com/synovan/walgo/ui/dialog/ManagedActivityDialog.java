package com.synovan.walgo.ui.dialog;

import android.content.DialogInterface;

/**
 * A dialog that its activity creates, prepares and shows by ID. Every button of the dialog reports
 * here: the dialog's own onClickHook runs first, then the activity's dialogFinished.
 */
public abstract class ManagedActivityDialog implements IDialogProtocol, DialogInterface.OnClickListener
{
	private final ManagedDialogsActivity activity;
	private final int dialogId;

	public ManagedActivityDialog(ManagedDialogsActivity activity, int dialogId)
	{
		this.activity = activity;
		this.dialogId = dialogId;
	}

	public int getDialogId()
	{
		return this.dialogId;
	}

	public ManagedDialogsActivity getActivity()
	{
		return this.activity;
	}

	public void show()
	{
		this.activity.showDialog(this.dialogId);
	}

	public void onClick(DialogInterface dialog, int which)
	{
		onClickHook(which);
		this.activity.dialogFinished(this, which);
	}
}
