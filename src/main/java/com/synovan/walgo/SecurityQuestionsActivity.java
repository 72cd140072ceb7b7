/*
 * Fetches the phone's security questions from the host behind a translucent progress screen. When
 * the reply's status is "ok", it hands the whole reply and the must-setup flag to the main
 * activity, which opens the setup form. Success, a non-ok status, a failed request and a cancel
 * all end by finishing this activity, so it never stays on screen by itself.
 */
package com.synovan.walgo;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONObject;

public class SecurityQuestionsActivity extends HttpTaskActivity {
    private static final String LOGTAG = "SecurityQuestionsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translucent_background);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The request starts only when getTask() returns null, so it is not sent again while the
        // base class already holds a task.
        if (super.getTask() == null) {
            getQuestions();
        } //if
    }

    private void getQuestions() {
        final String phoneNumber = ApplicationSettings.getInstance().getPhoneNumber().getNumber();
        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        // For number 5551234 the URL ends in /phones/5551234/security_questions, and the
        // communication token is the only parameter.
        final String url = Config.instance().getHostUrl()+"/phones/"+phoneNumber+"/security_questions";
        params.add(new BasicNameValuePair("token", SessionManager.getInstance().getCommunicationToken()));

        super.startHttpTask(url, params);
    }

    @Override
    protected CharSequence getProgressMessage() {
        return getResources().getText(R.string.dialog_sec_questions_progress_msg);
    }

    @Override
    protected void httpTaskCompletedOk(HttpTask task) {
        final HttpResult result = task.getResult();
        final JSONObject resultJson = (JSONObject) result.getPayload();
        final String status = resultJson.getString("status");

        if ("ok".equals(status)) {
            WalletMain.getMainActivity().openSecurityQuestionsSetup(resultJson,
                    getIntent().getBooleanExtra("must-setup", false));
        } else {
            Log.e(LOGTAG, "security_questions status=" + status);
            showErrorToast(getString(R.string.dialog_sec_questions_error_msg));
        }

        finish();
    }

    @Override
    protected void httpTaskFailed(HttpTask task) {
        final HttpResult result = task.getResult();
        if (result == null) {
            Log.d(LOGTAG, "security_questions failed. result==null");
        } else {
            Log.d(LOGTAG, "security_questions failed. httpCode=" + result.getResponseCode());
        } //if

        showErrorToast(getString(R.string.dialog_sec_questions_error_msg));
        finish();
    }

    @Override
    protected void taskCanceled(Task task) {
        // The base class handles the cancel first; this activity then closes, since it has nothing
        // else to show.
        super.taskCanceled(task);
        finish();
    }
}
