/*
 * Runs a password-reset exchange with the server at a per-phone forgot_password URL. The first
 * post-create sends an empty request. Each reply's status string picks the next step: open the
 * question form, show the captcha dialog, show a dialog that ends the screen, lock the device out,
 * or finish. Form answers come back through onActivityResult and captcha answers through
 * dialogFinished, and both are posted again to the same URL. The loop therefore runs until a
 * terminal status arrives. workflowStarted and captchaId are saved and restored so a recreated
 * activity does not resend the first request and still pairs a captcha answer with its id.
 */
package com.synovan.walgo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.ui.dialog.CaptchaDialog;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericOkDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.CMTHostUtils;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.InvalidContentException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class PasswordResetActivity extends HttpTaskActivity {

	private static final String LOGTAG = "PasswordResetActivity";
	/**
	 * Guards onPostCreate so the opening request is sent once per workflow, including across
	 * recreation.
	 */
	private boolean workflowStarted = false;
	private CaptchaDialog captchaDialog;
	/**
	 * Id of the captcha most recently received, sent back with the user's answer; it is -1 when
	 * the reply's captcha object has no id.
	 */
	private long captchaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// onRestoreInstanceState runs before onPostCreate, so a recreated activity already sees
		// true here and skips the request.
		if (!workflowStarted) {
			submitRequest();
			workflowStarted = true;
		}
	}

	@Override
	protected void httpTaskCompletedOk(HttpTask httpTask) {
		JSONObject json;
		HttpResult result = httpTask.getResult();
		// A completed task is expected to carry a JSONObject payload; a null payload takes the
		// error branch at the end.
		json = (JSONObject) result.getPayload();
		if (json != null) {
			String status = json.getString("status");
			Log.d(LOGTAG, "forgot_password status=" + status);
			if ("ok".equals(status)) {
				try {
					// The settings are parsed from the same "ok" reply and handed to
					// SessionManager before the screen closes with RESULT_OK; if parsing fails,
					// the screen closes with a plain finish instead.
					SessionManager.getInstance().processNewSettings(CMTHostUtils.parseSettings(json));
					finish(RESULT_OK);

				} catch (InvalidContentException e) {
					Log.d(LOGTAG, "Failed to parse settings", e);
					showErrorToast(getString(R.string.dialog_sec_questions_error_msg));
					finish();
				}
			} else if ("prompt_for_answers".equals(status)) {
				// prompt for best question answer
				JSONArray questions = json.getJSONArray("questions");
				showQuestionsForm(questions);

			} else if ("invalid_answers".equals(status)) {
				showErrorToast(getString(R.string.dialog_password_reset_incorrect_answers_msg));
				// prompt for best question answer
				JSONArray questions = json.getJSONArray("questions");
				// Wrong answers reopen the form with the question list from this reply, after the
				// toast.
				showQuestionsForm(questions);

			} else if ("invalid_password_lockout".equals(status)) {
				onInvalidPasswordLockout();
			} else if ("phone_not_found".equals(status)) {
				onPhoneNotFound();
			} else if ("call_support".equals(status)) {
				onCallSupport();
			} else if ("captcha_required".equals(status) || "wrong_captcha_answer".equals(status)) {
				JSONObject jsCaptcha = json.getJSONObject("captcha");
				// Stored in the field because dialogFinished, not this method, sends the answer.
				captchaId = jsCaptcha.getLongOpt("id", -1);
				String base64img = jsCaptcha.getString("image");;
				// If the reply has no image, the dialog is shown with whatever image it already
				// holds.
				if ( base64img != null) {
					captchaDialog.setImage(ImageUtils.base64ToBitmap(base64img));
				}
				captchaDialog.show();

			} else {
				// Any status not matched above is logged and closes the screen.
				Log.e(LOGTAG, "security_questions status=" + status);
				showErrorToast(getString(R.string.dialog_sec_questions_error_msg));
				finish();
			}
		} else {
			Log.e(LOGTAG, "json == null");
			showErrorToast(getString(R.string.dialog_sec_questions_error_msg));
			finish();
		}
	}

	@Override
	protected void httpTaskFailed(HttpTask httpTask) {
		showErrorToast(getString(R.string.dialog_sec_questions_error_msg));
		finish();
	}

	/**
	 * captchaDialog is assigned only here; the captcha branch of httpTaskCompletedOk relies on
	 * this registration having run.
	 */
	protected void registerDialogs() {
		super.registerDialogs();
		registerDialog(new GenericOkDialog(this, Dialogs.DIALOG_ID_PWD_RESET_PHONE_NOT_FOUND, R.string.dialog_security_manager_title, R.string.dialog_password_reset_phone_not_found_msg));
		registerDialog(new GenericOkDialog(this, Dialogs.DIALOG_ID_CALL_SUPPORT, R.string.dialog_security_manager_title, R.string.dialog_password_reset_call_support_msg));
		registerDialog(captchaDialog = new CaptchaDialog(this));
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("started", workflowStarted);
		// Kept so that an answer typed after recreation is still sent with the matching captcha
		// id.
		outState.putLong("captchaId", captchaId);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		workflowStarted = savedInstanceState.getBoolean("started", false);
		captchaId = savedInstanceState.getLong("captchaId");
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int result) {
		switch (dialog.getDialogId()) {
		case Dialogs.DIALOG_ID_CAPTCHA:
			// Only the positive button submits; any other result closes the screen.
			if (result == DialogInterface.BUTTON_POSITIVE) {
				submitCaptcha(captchaId, captchaDialog.getCaptchaAnswer());
			} else {
				finish();
			}
			break;
		// Both informational dialogs end the workflow once dismissed.
		case Dialogs.DIALOG_ID_PWD_RESET_PHONE_NOT_FOUND:
		case Dialogs.DIALOG_ID_CALL_SUPPORT:
			finish();
			break;
		default:
			super.dialogFinished(dialog, result);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Other request codes are ignored, and so are result codes other than OK and CANCELED for
		// this one.
		if (requestCode == AppConstants.ACTIVITY_ID_SECURITY_QUESTIONS_FORM) {
			switch (resultCode) {
			case RESULT_OK:
				submitAnswers(intent);
				break;
			case RESULT_CANCELED:
				finish(RESULT_CANCELED);
				break;
			}
		}
	}

	/**
	 * The server answers this parameterless request with the first status of the workflow.
	 */
	private void submitRequest() {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		doSubmitRequest(nvps);
	}

	/**
	 * Every step posts to the same URL; only the parameters differ.
	 */
	private void doSubmitRequest(List<NameValuePair> nvps) {
		super.startHttpTask(getUrl(), nvps);
	}

	private void submitCaptcha(long captchaId, String answer) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("captcha_id", Long.toString(captchaId)));
		nvps.add(new BasicNameValuePair("captcha_answer",  answer));
		doSubmitRequest(nvps);
	}

	private void submitAnswers(Intent data) {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// The form returns alternating "answers[id]" keys and answer values.
		String[] answers = data.getStringArrayExtra("answers");
		nvps.addAll(toNameValuePairList(answers));
		doSubmitRequest(nvps);
	}

	private String getUrl() {
		// For example, host URL + "/phones/" + the stored phone number + "/forgot_password".
		return Config.instance().getHostUrl() + "/phones/" + 
		ApplicationSettings.getInstance().getPhoneNumber().getNumber() + "/forgot_password";
	}

	public void onInvalidPasswordLockout() {
		// All local data is deleted before the permanent lockout screen is entered.
		SessionManager.getInstance().deleteAllDataAndShutdown();
		super.permanentLockout();
	}

	public void onPhoneNotFound() {
		showDialog(Dialogs.DIALOG_ID_PWD_RESET_PHONE_NOT_FOUND);
	}

	public void onCallSupport() {
		showDialog(Dialogs.DIALOG_ID_CALL_SUPPORT);		
	}

	private void showQuestionsForm(JSONArray questions) {
		Intent intent = new Intent(PasswordResetActivity.this, PasswordResetFormActivity.class);
		// The questions travel as JSON text, and the form parses them back.
		intent.putExtra("questions", questions.toString());
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_SECURITY_QUESTIONS_FORM);
	}

}
