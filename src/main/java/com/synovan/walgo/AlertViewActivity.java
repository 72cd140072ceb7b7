package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.ui.dialog.AlertViewDialog;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

/**
 * This class represents the view activity of a single Alert.<br>
 * It is an activity made to look like a dialog.
 */
public class AlertViewActivity extends ManagedDialogsActivity {

    /**
     * Used as the Android log tag for every message from this activity.
     */
    private static final String LOGTAG = "AlertViewActivity";

    /**
     * Stays set after a confirmed deletion, because the alert is only hidden, not removed.
     */
    private Alert alert;                     // the current viewed (or deleted) alert
    /**
     * Saved and restored across recreation, so the alert view dialog opens once per visit rather
     * than on every rotation or restore.
     */
    private boolean hasStarted;              // true if this activity has been started
    private AlertViewDialog alertViewDialog; // the alert view dialog

    @Override
    protected void registerDialogs() {
        // The view dialog is kept in a field so onPostCreate can hand it the alert again once it
        // may have been reloaded.
        alertViewDialog = new AlertViewDialog(this);
        registerDialog(alertViewDialog);
        alertViewDialog.setAlert(alert);
        // Registered with id 18, which dialogFinished treats as the deletion confirmation.
        registerDialog(new DeletionConfirmationDialog());
    }

    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
        Log.d(LOGTAG, "dialog " + dialog + " finished by button=" + buttonId);

        // dialog 18 is the deletion confirmation, dialog 17 is the alert view
        if (dialog.getDialogId() == Dialogs.DIALOG_ID_ALERT_DELETE_CONFIRMATION) {
            if (buttonId == Dialog.BUTTON_POSITIVE) {
                Log.d(LOGTAG, "Alert deletion confirmed");
                // Deletion hides the alert and marks it viewed instead of removing it, and
                // CardManager is told so listeners such as AlertsPageActivity refresh.
                alert.setHidden(true);
                alert.setViewed(true);
                CardManager.getInstance().updateAlert(alert);

                // The alert view is dismissed before finish so it is not left attached to a
                // finishing activity.
                dismissDialog(Dialogs.DIALOG_ID_ALERT);
                finish();
            }
        } else if (dialog.getDialogId() == Dialogs.DIALOG_ID_ALERT) {
            // the alert view dialog was closed
            if (!alert.isViewed()) {
                alert.setViewed(true);
                CardManager.getInstance().updateAlert(alert);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent background is what makes this activity look like a dialog over the
        // previous screen.
        setContentView(R.layout.translucent_background);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // -1 is the fallback when the intent lacks "hostId"; the key must match the one
        // AlertsPageActivity puts.
        long hostId = getIntent().getLongExtra("hostId", -1);
        // The alert is looked up before super.onCreate so it is already set when the dialogs
        // receive it.
        alert = CardManager.getInstance().getAlert(hostId);
        if (alert == null) {
            Log.e(LOGTAG, "Cannot find Alert with hostId=" + hostId);
            finish();
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Android calls onRestoreInstanceState between onCreate and onPostCreate and may replace
        // the alert there, so the dialog is given the current alert again.
        alertViewDialog.setAlert(alert);
        super.onPostCreate(savedInstanceState);
        // After a restore, hasStarted is true and the dialog is not shown a second time.
        if (!hasStarted) {
            showDialog(Dialogs.DIALOG_ID_ALERT);
            hasStarted = true;    // the dialog is shown only once
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Log.d(LOGTAG, "onSaveInstanceState()");

        outState.putBoolean("hasStarted", hasStarted);
        // Only the host id is saved; the alert is fetched again from CardManager on restore so it
        // reflects that manager's current state.
        outState.putLong("hostId", alert.getHostId());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d(LOGTAG, "onRestoreInstanceState()");

        // false, the default when the key is absent, means the dialog has not been shown yet.
        hasStarted = savedInstanceState.getBoolean("hasStarted", false);
        long hostId = savedInstanceState.getLong("hostId", -1);

        alert = CardManager.getInstance().getAlert(hostId);
        if (alert == null) {
            Log.e(LOGTAG, "Cannot find Alert with hostId=" + hostId);
            finish();
        }
    }

    /**
     * A simple alert warning about deletion of an Alert
     */
    class DeletionConfirmationDialog extends ManagedActivityDialog {

        /**
         * Creates a new dialog
         */
        public DeletionConfirmationDialog() {
            // Id 18 must stay distinct from the alert view's id 17, since dialogFinished tells
            // them apart by id.
            super(AlertViewActivity.this, Dialogs.DIALOG_ID_ALERT_DELETE_CONFIRMATION);
        }

        @Override
        public Dialog create() {
            Context ctx = AlertViewActivity.this;
            View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_alert, null);

            final TextView textView = (TextView) dialogView.findViewById(R.id.text);
            textView.setText(R.string.delete_alert_confirmation);

            AlertDialog.Builder ab = new AlertDialog.Builder(AlertViewActivity.this);
            final AlertDialog dialog = ab.create();
            dialog.setIcon(R.drawable.logo_icon);
            dialog.setTitle(R.string.confirmation);
            dialog.setView(dialogView);
            // Both buttons use this dialog as the click listener, so the choice reaches
            // dialogFinished with the button id.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, ctx.getText(R.string.yes), this);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, ctx.getText(R.string.no), this);

            return dialog;
        }

        @Override
        public void prepare(Dialog dialog) {
            // do nothing
        }

        @Override
        public void onClickHook(int button) {
            // do nothing
        }
    }
}
