package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;

import com.synovan.walgo.domain.Profile;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.ui.WalgoBackgroundDrawable;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that runs background tasks behind a progress dialog, opens URLs with their
 * placeholders filled in, and listens to the application's notifications.
 */
public class TaskActivity extends ManagedDialogsActivity {
    private static final String TASK_ID_KEY = "TaskActivity.taskId";
    private static final String FORCE_EXTERNAL_BROWSER_KEY = "TaskActivity.forceExternalBrowser";

    private final Handler taskHandler = new Handler();

    private Task task;
    private ProgressDialog progressDialog;
    private WalletMessageReceiver messageReceiver;

    /**
     * Kept while GpsActivity fills in the location, for the URL it returns.
     */
    private boolean forceExternalBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A task started before the activity was recreated reports to this instance instead.
        if (savedInstanceState != null) {
            forceExternalBrowser = savedInstanceState.getBoolean(FORCE_EXTERNAL_BROWSER_KEY);
            TaskManagerService service = getWalletApplication().getTaskManagerService();
            int taskId = savedInstanceState.getInt(TASK_ID_KEY);
            // getInt gives 0 when no id was saved, and registered ids are always positive, so 0
            // means there is nothing to look up.
            if (service != null && taskId > 0) {
                task = service.getTask(taskId);
            }
            if (task != null) {
                task.setActivity(this);
                // The task finished while no activity was attached, so its callback went nowhere.
                // Posting delivers it after the subclass's onCreate has run.
                if (task.isCompleted()) {
                    final Task finishedTask = task;
                    taskHandler.post(new Runnable() {
                        public void run() {
                            onTaskFinished(finishedTask);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the id is saved; the task object itself stays in TaskManagerService.
        if (task != null) {
            outState.putInt(TASK_ID_KEY, task.getId());
        }
        outState.putBoolean(FORCE_EXTERNAL_BROWSER_KEY, forceExternalBrowser);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unsubscribe();
        if (task != null) {
            // Stops callbacks to the destroyed instance. A recreated one attaches again in
            // onCreate.
            task.setActivity(null);
            // A finishing activity is not recreated, so nobody will look the task up again.
            if (isFinishing()) {
                removeFromTaskManager(task);
            }
        }
    }

    /**
     * Runs the task in the background while the progress dialog is shown. Cancelling the dialog
     * cancels the task; taskCompleted or taskCanceled follow on the UI thread.
     */
    protected void startTask(Task task) {
        TaskManagerService service = getWalletApplication().getTaskManagerService();
        if (service != null) {
            // Without the service the task runs unregistered with id 0, and cannot be found again
            // after recreation.
            service.addTask(task);
        }
        this.task = task;
        // Attached before execute, so no progress or finish callback can be missed.
        task.setActivity(this);
        showDialog(Dialogs.DIALOG_ID_PROGRESS);
        // Runs in parallel with other tasks instead of queueing behind them on the default serial
        // executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns the task this activity started that has not finished yet, or null.
     */
    protected Task getTask() {
        return task;
    }

    void onTaskFinished(Task finishedTask) {
        finishedTask.setActivity(null);
        removeFromTaskManager(finishedTask);
        // Only the current task owns the progress dialog. An older task still reports but leaves
        // the dialog alone.
        if (finishedTask == task) {
            task = null;
            // removeDialog, not dismiss, so the next showDialog builds a fresh dialog through
            // onCreateDialog.
            removeDialog(Dialogs.DIALOG_ID_PROGRESS);
        }

        if (finishedTask.isCancelled()) {
            taskCanceled(finishedTask);
        } else {
            taskCompleted(finishedTask);
        }
    }

    void onTaskProgress(Task progressTask, int percent) {
        if (progressTask == task && progressDialog != null) {
            // The dialog is indeterminate, so progress is shown as text: the message followed by "
            // 40%" for 40.
            progressDialog.setMessage(getProgressMessage() + " " + percent + "%");
        }
    }

    private void removeFromTaskManager(Task t) {
        TaskManagerService service = getWalletApplication().getTaskManagerService();
        if (service != null && t.getId() > 0) {
            service.removeTask(t.getId());
        }
    }

    protected void taskCompleted(Task t) {
    }

    protected void taskCanceled(Task t) {
    }

    protected ProgressDialog getProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(getProgressTitle());
        dialog.setMessage(getProgressMessage());
        dialog.setIndeterminate(true);
        // Back cancels the dialog, which cancels the task through the listener set in
        // onCreateDialog.
        dialog.setCancelable(true);
        dialog.setIcon(R.drawable.logo_icon);
        return dialog;
    }

    protected CharSequence getProgressMessage() {
        return getText(R.string.progress_message);
    }

    protected int getProgressTitle() {
        return R.string.progress_title;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case Dialogs.DIALOG_ID_PROGRESS:
            // Kept in a field so onTaskProgress can update the dialog that is currently showing.
            progressDialog = getProgressDialog();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (task != null) {
                        // Interrupts the background work. onCancelled then reaches taskCanceled
                        // through onTaskFinished.
                        task.cancel(true);
                    }
                }
            });
            return progressDialog;
        case Dialogs.DIALOG_ID_PERMANENT_LOCKOUT:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_security_manager_title);
            builder.setMessage(R.string.dialog_permanent_lockout_msg);
            builder.setIcon(R.drawable.logo_icon);
            // Only the button closes this dialog, so the shutdown below always runs.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A lock-out after a wipe leaves the application shut down; the screens' own
                    // finish (WalletMain's) needs it set up again, now as a new install.
                    getWalletApplication().initialize();
                    getWalletApplication().finishVisibleActivities();
                    finish(RESULT_CANCELED);
                }
            });
            return builder.create();
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Tells the user the wallet is locked for good, then closes the app's screens.
     */
    protected void permanentLockout() {
        showDialog(Dialogs.DIALOG_ID_PERMANENT_LOCKOUT);
    }

    protected void processUrl(String url, String title) {
        processUrl(url, title, false);
    }

    /**
     * Fills the phone number and, for trusted hosts, the token into the URL. When the URL asks for
     * the location, GpsActivity fills that in first. The result goes to urlProcessed.
     */
    protected void processUrl(String url, String title, boolean forceExternalBrowser) {
        ApplicationSettings appSettings = ApplicationSettings.getInstance();

        // Only the upper-case and all-lower-case spellings of the placeholder are replaced.
        url = url.replace(WebLink.PHONE_NUMBER, appSettings.getPhoneNumber().getNumber());
        url = url.replace(WebLink.PHONE_NUMBER.toLowerCase(), appSettings.getPhoneNumber().getNumber());

        String token = SessionManager.getInstance().getCommunicationToken();
        // The token goes only to trusted hosts. Otherwise, or with no token, its placeholder stays
        // in the URL.
        if (isTokenSubstitutionAllowed(url.toUpperCase()) && token != null) {
            url = url.replace(WebLink.TOKEN, token);
            url = url.replace(WebLink.TOKEN.toLowerCase(), token);
        }

        // Checked after the other replacements, and upper-cased, so either spelling of the
        // location placeholders triggers GpsActivity.
        String upperUrl = url.toUpperCase();
        if (upperUrl.contains(WebLink.LATITUDE) || upperUrl.contains(WebLink.LONGITUDE)) {
            // Kept in a field because the URL comes back later through onActivityResult;
            // onSaveInstanceState also saves it.
            this.forceExternalBrowser = forceExternalBrowser;
            Intent intent = new Intent(this, GpsActivity.class);
            intent.putExtra(GpsActivity.URL, url);
            intent.putExtra(GpsActivity.TITLE, title);
            startActivityForResult(intent, AppConstants.ACTIVITY_ID_GPS);
        } else {
            // No location step, so the URL also stands as its original.
            urlProcessed(url, url, title, forceExternalBrowser);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == AppConstants.ACTIVITY_ID_GPS) {
            // Nothing is opened on any other result; SimpleUrlInvokeActivity handles that case
            // before calling here.
            if (resultCode == RESULT_OK) {
                urlProcessed(data.getStringExtra(GpsActivity.URL), data.getStringExtra(GpsActivity.ORIGINAL_URL),
                        data.getStringExtra(GpsActivity.TITLE), forceExternalBrowser);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Hook called with the URL once all its placeholders are filled in.
     */
    protected void urlProcessed(String url, String originalUrl, String title, boolean forceExternalBrowser) {
        openUrlInBrowser(url, title, forceExternalBrowser);
    }

    protected void openUrlInBrowser(String url, String title, boolean forceExternalBrowser) {
        if (forceExternalBrowser) {
            invokeBrowser(url);
        } else {
            invokeEmbeddedBrowser(url, title);
        }
    }

    protected boolean containsSubstitutionParameters(String url) {
        String upperUrl = url.toUpperCase();
        return upperUrl.contains(WebLink.TOKEN) || upperUrl.contains(WebLink.PHONE_NUMBER)
                || upperUrl.contains(WebLink.LATITUDE) || upperUrl.contains(WebLink.LONGITUDE);
    }

    /**
     * True when the URL's host is one of the trusted domains the server sent, or a subdomain of
     * one. The list is kept as text, e.g. ["example.com","walgo.com"].
     */
    protected boolean isTokenSubstitutionAllowed(String url) {
        String host = Uri.parse(url).getHost();
        String trustedDomains = ApplicationSettings.getInstance().getTrustedDomainList();
        if (host == null || trustedDomains == null) {
            return false;
        }

        host = host.toUpperCase();
        // Splits on whitespace, commas, semicolons, quotes and brackets.
        // ["example.com","walgo.com"] gives "", "EXAMPLE.COM" and "WALGO.COM"; the empty piece is
        // skipped below.
        for (String domain : trustedDomains.toUpperCase().split("[\\s,;\"\\[\\]]+")) {
            // A leading wildcard is dropped, so "*.example.com" matches like "example.com".
            domain = domain.replaceFirst("^[*.]+", "");
            if (domain.length() > 0 && (host.equals(domain) || host.endsWith("." + domain))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns alternating names and values, e.g. {"answers[7]", "Rex", ...}, into request
     * parameters.
     */
    protected static List<NameValuePair> toNameValuePairList(String[] keyValues) {
        List<NameValuePair> result = new ArrayList<NameValuePair>();
        // A trailing name without a value is dropped.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            result.add(new BasicNameValuePair(keyValues[i], keyValues[i + 1]));
        }
        return result;
    }

    /**
     * Starts delivering the application's notifications to onMessage; calling it again while
     * subscribed changes nothing.
     */
    protected void subscribe() {
        if (messageReceiver == null) {
            messageReceiver = new WalletMessageReceiver() {
                @Override
                void onMessage(String source, int eventId, long id, Serializable extra) {
                    TaskActivity.this.onMessage(source, eventId, id, extra);
                }
            };
            getWalletApplication().subscribe(messageReceiver);
        }
    }

    protected void unsubscribe() {
        if (messageReceiver != null) {
            getWalletApplication().unsubscribe(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * Hook for the application's notifications (WalletApplication.EVID_*), on the UI thread.
     */
    protected void onMessage(String source, int eventId, long extraId, Serializable extra) {
    }

    protected void playSound(int rawResId) {
        MediaPlayer player = MediaPlayer.create(this, rawResId);
        // create gives null when the resource cannot be played; the sound is then skipped.
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Each call makes its own player, which releases itself when the sound ends.
                    mp.release();
                }
            });
            player.start();
        }
    }

    /**
     * The view that gets the background; by default the whole content area.
     */
    protected View getContentView() {
        return findViewById(android.R.id.content);
    }

    protected void setWalgoBackground() {
        getContentView().setBackgroundDrawable(getBackground(getWalletApplication().getProfile()));
    }

    /**
     * Sets the profile's background with its logo on top, aligned as the profile says.
     */
    protected void setProfileBackgroundAndLogo() {
        Profile profile = getWalletApplication().getProfile();
        Drawable background = getBackground(profile);

        BitmapDrawable logo = profile.getLogoImage();
        if (logo != null && logo.getBitmap() != null) {
            int gravity;
            if (Profile.LEFT.equals(profile.getLogoAlignment())) {
                gravity = Gravity.LEFT;
            } else if (Profile.RIGHT.equals(profile.getLogoAlignment())) {
                gravity = Gravity.RIGHT;
            } else {
                gravity = Gravity.CENTER_HORIZONTAL;
            }
            logo.setGravity(Gravity.TOP | gravity);
            // Layers draw in order, so the logo sits on top of the background.
            background = new LayerDrawable(new Drawable[] { background, logo });
        }

        getContentView().setBackgroundDrawable(background);
    }

    /**
     * The profile's background image, scaled to cover the view, or else its background colour.
     */
    private Drawable getBackground(Profile profile) {
        BitmapDrawable image = profile.getBackgroundImage();
        if (image != null && image.getBitmap() != null) {
            return new WalgoBackgroundDrawable(getResources(), image.getBitmap());
        }
        return new ColorDrawable(profile.getPrimaryBackgroundColorOrDefault());
    }
}
