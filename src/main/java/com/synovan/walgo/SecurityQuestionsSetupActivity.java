/*
 * Lets the user answer a list of security questions and submit them to the host. onCreate reads
 * the questions, any stored answers and a minimum answer count from intent extras, pairing each
 * question with its stored answer by id. Tapping a row opens SecurityQuestionAnswerActivity for
 * that row's index. onActivityResult writes the returned answer into the shared questions array
 * and refreshes the list and the status message. Submission sends every answered question plus the
 * communication token, and the HTTP outcome decides whether the activity finishes or stays open
 * for a retry.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class SecurityQuestionsSetupActivity extends HttpTaskActivity {
    private static final String LOGTAG = "SecurityQuestionsSetupActivity";

    /**
     * Backs the list adapter; a row's position equals its array index and is sent as the ID extra
     * to the answer screen.
     */
    private Question[] questions;
    private QuestionsListAdapter adapter;
    /**
     * Answers needed before the OK button shows or a submit is accepted. It is 0 when the extra is
     * absent, and then any count, including none, passes.
     */
    private int minAnswerCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.security_questions_setup_page);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        final String questionsIn = getIntent().getStringExtra("questions");
        final String answersIn = getIntent().getStringExtra("answers");
        minAnswerCount = getIntent().getIntExtra("min_answer_count", 0);
        JSONArray jsQuestions = null;
        JSONArray jsAnswers = null;
        // A parse failure only logs and leaves the array null. Null answers just mean no stored
        // answers, but null or empty questions end the activity below.
        if (questionsIn != null) {
            try {
                jsQuestions = new JSONArray(questionsIn);
            } catch (JSONException e) {
                Log.d(LOGTAG, "failed to parse JSON questions:" + questionsIn);
            }
        }
        if (answersIn != null) {
            try {
                jsAnswers = new JSONArray(answersIn);
            } catch (JSONException e) {
                Log.d(LOGTAG, "failed to parse JSON answers");
            }
        }

        if (jsQuestions == null || jsQuestions.length() == 0) {
            Log.d(LOGTAG, "No questions provided");
            finish();
            return;
        }

        // Each question's stored answer is the first entry in the answers array with a matching
        // security_question_id, or null.
        questions = new Question[jsQuestions.length()];
        for (int i = 0; i < jsQuestions.length(); i++) {
            final JSONObject question = jsQuestions.getJSONObject(i);
            final String questionId = question.getString("id");
            questions[i] = new Question(questionId, question.getString("question_text"),
                    findExistingAnswer(jsAnswers, questionId));
        }

        Button acceptBtn = (Button) findViewById(R.id.accept);
        Button declineBtn = (Button) findViewById(R.id.decline);
        // In must-setup mode the decline button reads Exit and asks for confirmation before
        // closing; otherwise it reads Cancel and closes at once.
        declineBtn.setText(isMustSetup() ? R.string.exit : R.string.cancel);

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOGTAG, "OK button clicked");
                // The OK button stays hidden until enough questions are answered, but the count is
                // checked again here before submitting.
                if (validateAnswers()) {
                    submitAnswers();
                } else {
                    showErrorToast(getResources().getString(R.string.dialog_sec_questions_count_prompt_msg, minAnswerCount));
                }
            }

            private boolean validateAnswers() {
                return minAnswerCount <= getNumberOfAnsweredQuestions();
            }
        });

        declineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(LOGTAG, "Cancel button clicked");
                if (isMustSetup()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(SecurityQuestionsSetupActivity.this);
                    builder.setTitle(R.string.dialog_exit_title);
                    builder.setMessage(R.string.dialog_exit_msg);
                    builder.setNegativeButton(R.string.no, null);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming finishes the main activity as well as this one.
                            WalletMain.getMainActivity().finish();
                            finish(Activity.RESULT_CANCELED);
                        }
                    });

                    final Dialog exitDialog = builder.create();
                    exitDialog.show();
                } else {
                    finish(Activity.RESULT_CANCELED);
                }
            }
        });

        adapter = new QuestionsListAdapter(this);
        setListAdapter(adapter);

        final ListView listView = getListView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SecurityQuestionsSetupActivity.this,
                        SecurityQuestionAnswerActivity.class);
                intent.putExtra(SecurityQuestionAnswerActivity.QUESTION, questions[position].question);
                intent.putExtra(SecurityQuestionAnswerActivity.ANSWER, questions[position].answer);
                // The row position goes out as the ID extra and comes back in onActivityResult to
                // index the questions array.
                intent.putExtra(SecurityQuestionAnswerActivity.ID, position);
                SecurityQuestionsSetupActivity.this.startActivityForResult(intent, AppConstants.ACTIVITY_ID_QUESTION_ANSWER);
            } // onItemClick
        });

        setMessage();
    }

    private boolean isMustSetup() {
        return getIntent().getBooleanExtra("must-setup", false);
    }

    /**
     * Flattens answered questions into alternating keys and values. A question with id "7" and
     * answer "  Rex " adds "answers[7]" then "Rex", so two answered questions give an array of
     * length 4.
     */
    private void submitAnswers() {
        final ArrayList<SecurityQuestionsSetupActivity.Question> answeredQuestions = getAnsweredQuestions();
        final String[] keyValuePairs = new String[answeredQuestions.size() * 2];
        int idx = 0;
        for (Question question : answeredQuestions) {
            keyValuePairs[idx++] = "answers["+question.id+"]" ;
            String answer = question.answer.trim();
            keyValuePairs[idx++] = answer;
        }
        submitAnswers(keyValuePairs);
    }

    @Override
    protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
        super.onActivityResult(theRequestCode, theResultCode, theData);

        switch (theRequestCode) {
            case AppConstants.ACTIVITY_ID_QUESTION_ANSWER:
                if (theResultCode == RESULT_OK) {
                    // These keys match SecurityQuestionAnswerActivity's ID and ANSWER constants.
                    // An empty returned answer stores "" and leaves the question unanswered.
                    final int id = theData.getIntExtra("ID", 0);
                    questions[id].answer = theData.getStringExtra("ANSWER");
                    adapter.notifyDataSetChanged();
                    setMessage();
                    // Auto-submit needs must-setup and a count exactly equal to the minimum. With
                    // a minimum of 3 it fires on the third answer and again if an answer is
                    // re-edited while the count is still 3, but not when a fourth answer makes the
                    // count 4.
                    if (isMustSetup() && getNumberOfAnsweredQuestions()==minAnswerCount) {
                        submitAnswers();
                    }
                }
                break;
        }
    }

    /**
     * Keeps array order, so the submitted pairs follow the list's order.
     */
    private ArrayList<Question> getAnsweredQuestions() {
        final ArrayList<SecurityQuestionsSetupActivity.Question> answeredQuestions = new ArrayList<SecurityQuestionsSetupActivity.Question>();
                for (int i=0;i<questions.length;i++) {
                    if (questions[i].isAnswered()) {
                        answeredQuestions.add(questions[i]);
                    }
                }
        return answeredQuestions;
    }

    private int getNumberOfAnsweredQuestions() {
        int count = 0;
        for (int i=0;i<questions.length;i++) {
            if (questions[i].isAnswered()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onBackPressed() {
        Log.d(LOGTAG,"Back button pressed");
        finish(Activity.RESULT_CANCELED);
    }

    /**
     * Below the minimum the message asks for more answers in red and the OK button is hidden but
     * keeps its space. At or above it the message turns green and the button shows.
     */
    private void setMessage() {
        final TextView message = (TextView) findViewById(R.id.message);
        final View okButton = findViewById(R.id.accept);

        if (minAnswerCount > getNumberOfAnsweredQuestions()) {
            message.setText(getResources().getString(R.string.dialog_sec_questions_count_prompt_msg,minAnswerCount));
            message.setTextColor(0xFFC50000);
            okButton.setVisibility(View.INVISIBLE);
        } else {
            message.setText(R.string.dialog_sec_questions_complete);
            message.setTextColor(0xFF007F00);
            okButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the answer_text of the first entry whose security_question_id equals the target, or
     * null when answers is null or nothing matches.
     */
    private String findExistingAnswer(JSONArray answers, String targetQuestion) {
        String answer = null;
        if (answers!=null) {
            for (int i=0;i<answers.length();i++) {
                final JSONObject a = answers.getJSONObject(i);
                final String question = a.getString("security_question_id");
                if (targetQuestion.equals(question)) {
                    answer = a.getString("answer_text");
                    break;
                }
            }
        }

        return answer;
    }

    @Override
    protected void httpTaskCompletedOk(HttpTask task) {
        final HttpResult result = task.getResult();
        final JSONObject resultJson = (JSONObject) result.getPayload();
        final String status = resultJson.getString("status");

        Log.d(LOGTAG, "security_answers status="+status);
        // On "ok" the activity finishes with RESULT_OK, the no-security-answers setting is cleared
        // and a sync starts. "bad_answers" and any other status show different toasts and keep the
        // form open, so the user can change answers and retry.
        if ("ok".equals(status)) {
            finish(Activity.RESULT_OK);
            showConfirmationToast(getString(R.string.dialog_sec_answers_submitted_msg));
            ApplicationSettings.getInstance().setNoSecurityAnswers(false);
            getWalletApplication().sync();
        } else if ("bad_answers".equals(status)) {
            showErrorToast(getString(R.string.dialog_sec_answers_badAnswers_error_msg));
        } else {
            showErrorToast(getString(R.string.dialog_sec_answers_error_msg));
        }
    }

    @Override
    protected void httpTaskFailed(HttpTask task) {
        // A failed request leaves the form and its answers in place, so OK can be pressed again.
        final HttpResult result = task.getResult();
        if (result == null) {
            Log.d(LOGTAG, "result==null");
        } else {
            Log.d(LOGTAG, "resultCode="+result.getResponseCode());
        }

        showErrorToast(getString(R.string.dialog_sec_answers_error_msg));
    }

    @Override
    protected int getProgressTitle() {
        return R.string.dialog_progress_finished_msg;
    }

    /**
     * The token is appended after the converted answer pairs, and the request goes to the
     * security_answers URL for the current phone number.
     */
    private void submitAnswers(String[] answers) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.addAll(toNameValuePairList(answers));
        params.add(new BasicNameValuePair("token", SessionManager.getInstance().getCommunicationToken()));

        super.startHttpTask(getUrl(), params);
    }

    private String getUrl() {
        return Config.instance().getHostUrl()+"/phones/"+ApplicationSettings.getInstance().getPhoneNumber().getNumber()+
                "/security_answers";
    }

    /**
     * Holds a row's views in its tag, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView text;
        ImageView image;
    }

    private class QuestionsListAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public QuestionsListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return questions.length;
        }

        public Object getItem(int position) {
            return questions[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when no view is available for reuse; otherwise the holder
            // stored in its tag is used.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.security_question_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.question);
                holder.image = (ImageView) convertView.findViewById(R.id.answered);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(questions[position].question);

            // GONE rather than INVISIBLE, so the answered image takes no space in an unanswered
            // row.
            if (questions[position].isAnswered()) {
                holder.image.setVisibility(View.VISIBLE);
            } else {
                holder.image.setVisibility(View.GONE);
            }

            return convertView;
        }

    }

    /**
     * One list row: the server id used as the submission key, the text shown in the list and on
     * the answer screen, and the current answer, which onActivityResult replaces.
     */
    private static class Question {
        public String id;
        public String question;
        public String answer;

        public Question(String id, String question, String answer) {
            this.id = id;
            this.question = question;
            this.answer = answer;
        }

        public boolean isAnswered() {
            // A question counts as answered only if its answer has at least one character other than spaces.
            return answer != null && StringUtils.hasLength(answer.trim());
        }
    }
}
