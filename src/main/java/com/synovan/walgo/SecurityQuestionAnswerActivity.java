/*
 * Lets the user view and edit the answer to one security question from the intent, and returns the
 * edited answer together with the question's ID extra as the activity result.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

public class SecurityQuestionAnswerActivity extends ManagedDialogsActivity {
    private static final String LOGTAG = "SecurityQuestionAnswerActivity";

    public static final String QUESTION = "QUESTION";
    public static final String ANSWER = "ANSWER";
    public static final String ID = "ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_question_answer_setup);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final String question = getIntent().getStringExtra(QUESTION);
        ((TextView)findViewById(R.id.question)).setText(question);

        // The intent's answer is copied in only on first creation, when savedInstanceState is
        // null, so a re-created activity does not overwrite the field.
        if (savedInstanceState == null) {
            final String answer = getIntent().getStringExtra(ANSWER);
            if (answer != null) {
                ((TextView)findViewById(R.id.answer)).setText(answer);
            }
        }
    }

    public void onOk(View theButton) {
        String answer = ((TextView)findViewById(R.id.answer)).getText().toString();
        // Only a one-character answer is rejected: "a" shows the toast, while "" passes and is
        // returned, and the setup screen then treats the question as unanswered.
        if (answer.length()>0 && answer.length() < 2) {
            //don't return too short answers
            super.showErrorToast(R.string.dialog_sec_answer_short);
        } else {
            Intent data = new Intent();
            // The ID extra goes back unchanged, 0 if absent, so the caller knows which question
            // this answer belongs to.
            data.putExtra(ID, getIntent().getIntExtra(ID, 0));
            data.putExtra(ANSWER, answer);
            super.finish(Activity.RESULT_OK, data);
        }
    }

    public void onCancel(View theButton) {
        super.finish(Activity.RESULT_CANCELED);
    }

    public void onClear(View theButton) {
        ((TextView)findViewById(R.id.answer)).setText("");
    }

    @Override
    public void onBackPressed() {
        Log.d(LOGTAG,"Back button pressed");
        finish(Activity.RESULT_CANCELED);
    }
}
