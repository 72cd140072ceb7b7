/*
 * Reports which button closed a managed dialog, using Android's positive and negative button
 * constants.
 */
package com.synovan.walgo.ui.dialog;

import android.content.DialogInterface;

public interface IDialogFinishedCallBack
{
    int OK_BUTTON = DialogInterface.BUTTON_POSITIVE;
    int CANCEL_BUTTON = DialogInterface.BUTTON_NEGATIVE;

    void dialogFinished(ManagedActivityDialog dlg, int buttonPressed);
}
