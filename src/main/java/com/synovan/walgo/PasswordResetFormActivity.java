/*
 * Builds a form with one labelled text field per question, taken from the "questions" JSON text
 * extra, and returns the trimmed answers. If the list is missing, unparsable or empty, the screen
 * finishes at once without showing anything. OK checks that every field has non-blank text. If so,
 * it returns alternating "answers[id]" keys and values with RESULT_OK; otherwise it shakes the
 * blank fields and shows a toast. Cancel and Back finish with RESULT_CANCELED. When the
 * "must-setup" extra is true, Cancel first asks for confirmation and then also finishes the main
 * activity.
 */
package com.synovan.walgo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;
import com.synovan.walgo.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * This activity displays an undefined number of questions received via the
 * <code>questions</code> extra as a JSON array.
 * The <code>question.id</code> field is mapped to an <code>EditText</code> control,
 * and the answers are returned in the <code>answers</code> extra as alternating
 * <code>answers[question.id]</code> keys and answer values.
 * 
 * @see {@link PasswordResetActivity}
 */
public class PasswordResetFormActivity extends ManagedDialogsActivity {

	private static final String LOGTAG = "SecurityQuestionsFormActivity";
	/**
	 * Maps question id to its field. Because a HashMap is used, the returned pairs are not in
	 * question order. A duplicate id replaces the earlier field in the map, so that field is
	 * neither checked nor returned.
	 */
	private HashMap<String, EditText> answers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dialog_sec_questions_title);

		String questionsIn = getIntent().getStringExtra("questions");
		JSONArray jsQuestions = null;
		if (questionsIn != null) {
			// these questions were provided via an Intent.
			try {
				// On a parse failure jsQuestions stays null and is caught by the check below.
				jsQuestions = new JSONArray(questionsIn);
			} catch (JSONException e) {
				Log.d(LOGTAG, "failed to parse JSON questions:" + questionsIn);
			}
		}
		// The return matters: createFields is what sets the content view, so without it the button
		// lookups below would find nothing.
		if (jsQuestions == null || jsQuestions.length() == 0) {
			Log.d(LOGTAG, "No questions provided");
			finish();
			return;
		}

		createFields(jsQuestions);

		Button okBtn = (Button) findViewById(R.id.accept);
		Button cancelBtn = (Button) findViewById(R.id.decline);

		okBtn.setText(R.string.ok);
		
		// In must-setup mode the cancel button reads "exit" instead of "cancel".
		cancelBtn.setText(getIntent().getExtras().getBoolean("must-setup") ? R.string.exit : R.string.cancel);

		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOGTAG, "OK button clicked");
				// Passes only when every field has text other than spaces; for 3 questions, 3 filled
				// fields are needed.
				if (validateAnswers(answers.size())) {

					// Two slots per answer, for example 3 questions give 6 entries: key, value,
					// key, value, key, value.
					String[] keyValuePairs = new String[answers.size() * 2];
					int idx = 0;
					for (Map.Entry<String, EditText> answer : answers.entrySet()) {
						keyValuePairs[idx++] = "answers[" + answer.getKey() + "]";
						EditText ansField = answer.getValue();
						String trimmed = ansField.getText().toString().trim();
						// The trimmed text is written back into the field as well as into the
						// result.
						ansField.setText(trimmed); 
						keyValuePairs[idx++] = trimmed;
					}

					Intent intent = new Intent();
					intent.putExtra("answers", keyValuePairs);
					setResult(RESULT_OK, intent);
					finish();

				} else {
					Iterator<EditText> iter = answers.values().iterator();
					while (iter.hasNext()) {
						EditText q = iter.next();

						// Only blank fields shake, so the user sees which ones still need text.
						if (StringUtils.isEmpty(q.getText().toString().trim())) {
							q.startAnimation(AnimationUtils.loadAnimation(PasswordResetFormActivity.this, R.anim.shake));
						}
					}

					showErrorToast(R.string.dialog_sec_questions_all_prompt_msg);
				}

			}

			// Counts fields whose trimmed text is non-empty and compares the count to the number
			// of fields; for example 3 fields with 2 filled gives 3 <= 2, which is false.
			private boolean validateAnswers(int length) {
				int count = 0;
				Iterator<EditText> iter = answers.values().iterator();
				while (iter.hasNext()) {
					String text = iter.next().getText().toString().trim();
					if (StringUtils.hasLength(text)) {
						count++;
					}
				}

				return length <= count;
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(LOGTAG, "Cancel button clicked");
				Bundle extras = getIntent().getExtras();
				// Extras may be absent; in that case Cancel behaves as a plain cancel.
				if (extras != null && extras.getBoolean("must-setup")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(PasswordResetFormActivity.this);
					builder.setTitle(R.string.dialog_exit_title);
					builder.setMessage(R.string.dialog_exit_msg);
					builder.setNegativeButton(R.string.no, null);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming exit closes the main activity too, then this form with
							// RESULT_CANCELED.
							WalletMain.getMainActivity().finish();
							finish(RESULT_CANCELED);
						}
					});
					Dialog exitMsg = builder.create();
					exitMsg.show();
				} else {
					finish(RESULT_CANCELED);
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		Log.d(LOGTAG, "Back button pressed");
		// Back never asks for confirmation, even in must-setup mode.
		finish(RESULT_CANCELED);
	}

	/**
	 * Create a set of TextEdit fields in an R.layout.secure_card_form containing fields identified by R.layout.secure_card_field
	 */
	private void createFields(JSONArray jsQuestions) {
		LayoutInflater factory = LayoutInflater.from(this);

		// R.layout.secure_card_form
		ViewGroup layout = (ViewGroup) factory.inflate(R.layout.secure_card_form, null);
		ViewGroup form = (ViewGroup) layout.findViewById(R.id.form);
		TextView message = (TextView) layout.findViewById(R.id.message);
		message.setText(R.string.dialog_sec_questions_all_prompt_msg);

		JSONObject prompt;

		answers = new HashMap<String, EditText>();
		// i walks the questions, while id numbers the fields 1, 2, 3 and so on.
		for (int i = 0, id = 1; i < jsQuestions.length(); i++) {
			prompt = jsQuestions.getJSONObject(i);

			// R.layout.secure_card_field
			ViewGroup field = (ViewGroup) factory.inflate(R.layout.secure_card_field, null);
			TextView promptField = (TextView) field.findViewById(R.id.fieldPrompt);
			promptField.setText(prompt.getString("question_text"));
			EditText textField = (EditText) field.findViewById(R.id.fieldText);

			String questionId = prompt.getString("id");
			// Every inflated field shares R.id.fieldText, so each field is given its own distinct
			// id here.
			textField.setId(id++);
			answers.put(questionId, textField);
			form.addView(field);
		}

		form.requestLayout();
		// The content view is set only here, which is why onCreate looks up the buttons after
		// calling createFields.
		setContentView(layout);
		// The form is locked to portrait orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
