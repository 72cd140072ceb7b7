/*
 * The calls a managed dialog supports: ID, create, prepare, show and click handling.
 */
package com.synovan.walgo.ui.dialog;

import android.app.Dialog;

public interface IDialogProtocol 
{
	public int getDialogId();

	public Dialog create();

	public void prepare(Dialog d);

	public void show();
	
	public void onClickHook(int inWhich);
}
