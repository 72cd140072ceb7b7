/*
 * Uploads a stored photo card to the server as a multipart HTTP request and reports the outcome to
 * its caller. The request is sent once, from onPostCreate, guarded by workflowStarted, which
 * survives recreation so a rotation does not send it again. submitRequest finds the card by the
 * CARD_HOST_ID extra and builds the token, an optional server id, the JSON item_data and the image
 * parts. It hands these to startMultiPartHttpTask, whose outcome returns through
 * httpTaskCompletedOk, httpTaskFailed or taskCanceled. On "ok" the returned id is stored on the
 * card and sent back with RESULT_OK; failures end in RESULT_FAILED and cancellation in
 * RESULT_CANCELED.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.synovan.walgo.dao.ImageDao;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Category;
import com.synovan.walgo.domain.PhotoCard;
import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericOkDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.BinaryNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class PhotoCardServerActivity extends HttpTaskActivity {

	private static final String LOGTAG = "PhotoCardServerActivity";

	/**
	 * Saved and restored under "started"; onRestoreInstanceState runs before onPostCreate, so the
	 * restored value is in place when the guard checks it.
	 */
	private boolean workflowStarted = false;
	GenericOkDialog failedDialog;
	
	public static final String CARD_HOST_ID = "CARD_HOST_ID";
	
	public static final int RESULT_OK = android.app.Activity.RESULT_OK;
	
	public static final int RESULT_CANCELED = android.app.Activity.RESULT_CANCELED;
	
	/**
	 * A code distinct from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so callers can
	 * tell a failed upload from a cancelled one.
	 */
	public static final int RESULT_FAILED = -101;

	@Override
	public void registerDialogs() {
		super.registerDialogs();
		// The dialog is kept in a field so its message can be replaced with the server's
		// validation errors.
		registerDialog(failedDialog = new GenericOkDialog(this, Dialogs.DIALOG_ID_SAVE_ON_SERVER_FAILED, R.string.photo_card_save_on_server_failed_title,
				R.string.photo_card_save_on_server_failed_msg));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!workflowStarted) {
			submitRequest();
			workflowStarted = true;
		}
	}

	@Override
	protected void httpTaskCompletedOk(HttpTask httpTask) {
		// The card is looked up again; if it is gone, control falls through to RESULT_FAILED.
		Card card = getCard();
		if (card != null) {
			HttpResult httpResult = httpTask.getResult();
			JSONObject json = (JSONObject) httpResult.getPayload();
			if (json == null) {
				showErrorToast(getString(R.string.communication_error));
				finish(RESULT_FAILED);
				return;
			}

			Object status = json.get("status");

			if ("ok".equals(status)) {
				// A reply without "id" stores -1 as the card's server id.
				long hostId = json.getLongOpt("id", -1);
				card.setHostId(hostId);
				CardManager.getInstance().updateCard(card);
				showConfirmationToast(R.string.photo_card_save_on_server_success);
				Intent intent = new Intent();
				intent.putExtra(CARD_HOST_ID, hostId);
				finish(RESULT_OK, intent);
				return;
			}

			// A response that is neither ok nor carrying data errors falls through to
			// finish(RESULT_FAILED).
			JSONArray jsCardDataErrors = json.getJSONArray("request_data_errors");
			// Errors are joined with newlines, so ["a","b"] becomes "a\nb\n" inside the message;
			// the activity finishes only when the dialog is closed.
			if (jsCardDataErrors != null && jsCardDataErrors.length() > 0) {
				Log.i(LOGTAG, "Card Request: validation errors. " + jsCardDataErrors);
				StringBuffer buffer = new StringBuffer(1024);
				for (int i = 0; i < jsCardDataErrors.length(); i++) {
					buffer.append(jsCardDataErrors.getString(i)).append('\n');
				}
				failedDialog.setAlertMessage(getString(R.string.photo_card_save_on_server_errors_msg, buffer.toString()));
				showDialog(Dialogs.DIALOG_ID_SAVE_ON_SERVER_FAILED);
				return;
			}
		}

		finish(RESULT_FAILED);

	}

	@Override
	protected void httpTaskFailed(HttpTask httpTask) {
		Log.d(LOGTAG, "Save on Server failed");
		// Shows the same failure dialog, whose close leads to RESULT_FAILED in dialogFinished.
		showDialog(Dialogs.DIALOG_ID_SAVE_ON_SERVER_FAILED);
	}

	@Override
	protected void taskCanceled(Task t) {
		super.taskCanceled(t);
		finish(RESULT_CANCELED);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("started", workflowStarted);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		workflowStarted = savedInstanceState.getBoolean("started", false);
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
		// Any button on the failure dialog ends the activity with RESULT_FAILED.
		if (dialog.getDialogId() == Dialogs.DIALOG_ID_SAVE_ON_SERVER_FAILED) {
			finish(RESULT_FAILED);
		} else {
			super.dialogFinished(dialog, buttonId);
		}
	}
	
	private PhotoCard getCard() {
		// A missing extra falls back to -1000000L, which is passed to the lookup like any other
		// id.
		return (PhotoCard) CardManager.getInstance().getCard(getIntent().getLongExtra(CARD_HOST_ID, -1000000L), BaseCard.TYPE_PHOTO_CARD);
	}
	
	private void submitRequest() {
		PhotoCard card = getCard();
		// Without a card no request is sent, and the caller gets RESULT_CANCELED.
		if (card == null) {
			finish(RESULT_CANCELED);
			return;
		}
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token", SessionManager.getInstance().getCommunicationToken()));
		
		JSONObject cardData = new JSONObject();
		
		// The server id is sent only when the card already has a positive one, which
		// httpTaskCompletedOk stores after an earlier successful upload.
		if (card.getHostId() > 0) {
			params.add(new BasicNameValuePair("id", Long.toString(card.getHostId())));
		}
		
		cardData.put("name", card.getName());
		Category category = CardManager.getInstance().getCategory(card.getCategory()); 
		if (category != null) {
			cardData.put("category", category.getName());
		}
		String notes = card.getNotes();
		if (notes != null) {
			cardData.put("notes", notes);
		}
		// For example {"name":"Gym","category":"Sport"}; category and notes are left out when they
		// are null.
		params.add(new BasicNameValuePair("item_data", cardData.toString()));

		ImageDao imageDao = CardManager.getInstance().getImageDao();
		byte[] backImage = imageDao.getImageBytes(card.getBackImageId());
		byte[] frontImage = imageDao.getImageBytes(card.getFrontImageId());

		submitMultipartRequest(params, frontImage, backImage);
	}
	
	private void submitMultipartRequest(List<NameValuePair> params, byte[] frontImage, byte[] backImage) {
		// A null byte array leaves out that image part rather than sending an empty one.
		if (frontImage != null) {
			params.add(new BinaryNameValuePair("front_view", frontImage));
		}
		if (backImage != null) {
			params.add(new BinaryNameValuePair("back_view", backImage));
		}
		super.startMultiPartHttpTask(getUrl(), params);
	}
	
	/**
	 * Builds host + "/phones/" + the phone number + "/save_photo_item".
	 */
	private static final String getUrl() {
		return Config.instance().getHostUrl() + "/"
				+ "phones" + "/" + ApplicationSettings.getInstance().getPhoneNumber().getNumber() + "/"
				+ "save_photo_item";
	}

}
