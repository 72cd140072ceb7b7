/*
 * Lets the user build or edit a photo card from front and back camera snapshots, a name, a
 * category and notes, saves it locally, and can then upload it. onCreate fills the form from the
 * saved bundle or, on first launch, from the card whose id arrives in the "hostId" extra. Camera
 * and notes results come back through onActivityResult. Saving runs on a background thread that
 * adds a new card and marks the edited one pending discard. It then shows a yes/no dialog: yes
 * launches PhotoCardServerActivity, and both answers end in finishActivity returning cardId under
 * CARD_HOST_ID.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.PhotoCard;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericYesNoDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.StringUtils;

public class PhotoCardActivity extends ManagedDialogsActivity {

	private static final String LOGTAG = "PhotoCardActivity";

	/**
	 * Result extra key; it holds the same string as PhotoCardServerActivity.CARD_HOST_ID, so the
	 * uploaded id can be read back with this constant.
	 */
	public static final String CARD_HOST_ID = "CARD_HOST_ID";
	
	/**
	 * Both stay null until a snapshot is taken or loaded; validate requires only the front one.
	 */
	private Bitmap frontImage, backImage;
	/**
	 * Id of the card being edited (0 for a new one); saveCard swaps in the new local card's id,
	 * and a successful upload swaps in the server id.
	 */
	private long cardId;
	/**
	 * Once set, back presses are ignored; it is kept in the instance state so a recreated activity
	 * keeps blocking them.
	 */
	private boolean saveInProgress;
	/**
	 * Notes have no field on this form; they travel to and from EditNotesActivity.
	 */
	private String notes;

	/**
	 * Both camera buttons start the same CameraActivity; only the request code tells
	 * onActivityResult which side the snapshot belongs to.
	 */
	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.cameraFront:
				startActivityForResult(new Intent(PhotoCardActivity.this, CameraActivity.class), AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT);
				break;
			case R.id.cameraBack:
				startActivityForResult(new Intent(PhotoCardActivity.this, CameraActivity.class), AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT2);
				break;
			case R.id.cancelBtn:
				finish(RESULT_CANCELED);
				break;
			case R.id.saveCardBtn:
				if (validate()) {
					saveCard();
				}
				break;
			}
		}
	};

	@Override
	protected void registerDialogs() {
		// Registers the upload prompt that the save thread shows and dialogFinished answers.
		registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_SAVE_ON_SERVER, R.string.photo_card_save_on_server_title, R.string.photo_card_save_on_server_msg));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_card_form);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		EditText category = (EditText) findViewById(R.id.category);
		EditText cardName = (EditText) findViewById(R.id.cardName);
		cardName.setHint(getString(R.string.photo_card_name_hint));
		
		// Restored state takes priority over the intent, so snapshots taken before a recreation
		// are not reloaded from the stored card.
		if (savedInstanceState != null) {
			cardId = savedInstanceState.getLong("cardId");
			frontImage = savedInstanceState.getParcelable("frontImage");
			backImage = savedInstanceState.getParcelable("backImage");
			saveInProgress = savedInstanceState.getBoolean("saveInProgress");
			notes = savedInstanceState.getString("notes");
		} else {
			// A card lookup that returns null leaves the form empty for a new card.
			cardId = getIntent().getLongExtra("hostId", 0);
			CardManager cardMgr = CardManager.getInstance();
			PhotoCard card = (PhotoCard) cardMgr.getCard(cardId, BaseCard.TYPE_PHOTO_CARD);
			if (card != null) { //edit case
				setTitle(R.string.photo_card_edit_title);
				frontImage = cardMgr.getImageDao().getImage(card.getFrontImageId());
				backImage = cardMgr.getImageDao().getImage(card.getBackImageId());
				cardName.setText(card.getName());
				category.setText(cardMgr.getCategory(card.getCategory()).getName());
				notes = card.getNotes();
			}
		}
		
		// Runs for both the restored and the loaded path, so either one can supply the images.
		if (frontImage != null) {
			ImageView imageView = (ImageView) findViewById(R.id.imageFront);
			imageView.setImageBitmap(frontImage);
		}
		if (backImage != null) {
			ImageView imageView = (ImageView) findViewById(R.id.imageBack);
			imageView.setImageBitmap(backImage);
		}
		findViewById(R.id.cameraFront).setOnClickListener(onClickListener);
		findViewById(R.id.cameraBack).setOnClickListener(onClickListener);
		findViewById(R.id.saveCardBtn).setOnClickListener(onClickListener);
		findViewById(R.id.cancelBtn).setOnClickListener(onClickListener);
		findViewById(R.id.helpBtn).setOnClickListener(onClickListener);
	}
	
	private void saveCard() {
		saveInProgress = true;
		final EditText cardName = (EditText) findViewById(R.id.cardName);
		final EditText category = (EditText) findViewById(R.id.category);
		// Empty fields fall back to their hint, so an unnamed card gets the photo_card_name_hint
		// text set in onCreate.
		if (StringUtils.isEmpty(cardName.getText().toString())) {
			cardName.setText(cardName.getHint());
		}
		if (StringUtils.isEmpty(category.getText().toString())) {
			category.setText(category.getHint());
		}
		// Hiding the buttons keeps a second save from starting while the thread runs.
		findViewById(R.id.buttonPanel).setVisibility(View.GONE);
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		
		new Thread() { //modal save image operation
			@Override
			public void run() {
				// A new card is always added (first argument -1), even when editing; the edited
				// card is then discarded, so an edit is a replacement.
				long newCardId = CardManager.getInstance().addPhotoCard(-1, cardName.getText().toString(), category.getText().toString(), notes, frontImage, backImage);

				ApplicationSettings appSettings = ApplicationSettings.getInstance();
				appSettings.setNextPhotoCardId(appSettings.getNextPhotoCardId() + 1);

				CardManager cardMgr = CardManager.getInstance();
				// cardId still holds the edited card's id here; this lookup must run before the
				// assignment below overwrites it.
				Card card = cardMgr.getCard(cardId, BaseCard.TYPE_PHOTO_CARD);
				if (card != null) {
					card.setState(BaseCard.STATE_PENDING_DISCARD);
					cardMgr.updateCard(card);
				}
				cardId = newCardId;
				

				// showDialog has to run on the UI thread, hence the hop from the worker thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDialog(Dialogs.DIALOG_ID_SAVE_ON_SERVER);
					}
				});
			}
		}.start();
	}
	
	private boolean validate() {
		if (frontImage == null) {
			showErrorToast(getString(R.string.photo_card_validation_error_front_empty));
			return false;
		}
		return true;
	}
	
	/**
	 * Sends the current notes so the editor starts from them; the reply arrives as
	 * ACTIVITY_ID_EDIT_NOTES.
	 */
	public void editNotes(View view) {
		Intent intent = new Intent(this, EditNotesActivity.class);
		intent.putExtra(EditNotesActivity.TEXT_KEY, notes);
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_EDIT_NOTES);
	}

	@Override
	public void onBackPressed() {
		if (!saveInProgress) {
			finish(RESULT_CANCELED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);

		switch (requestCode) {
		case AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT:
			if (resultCode == Activity.RESULT_OK) {
				// The snapshot is handed over through the application object rather than the
				// intent, and is cleared at once so the application does not keep the bitmap.
				frontImage = ((WalletApplication) getApplication()).getTmpBitmap();
				((WalletApplication) getApplication()).setTmpBitmap(null);
				long time = System.currentTimeMillis();

				// Compress the image as PNG with compression level 80
				frontImage = ImageUtils.compress(frontImage, 80);
				Log.d(LOGTAG, "80% PNG compression time ms." + (System.currentTimeMillis() - time));
				ImageView imageView = (ImageView) findViewById(R.id.imageFront);
				imageView.setImageBitmap(frontImage);
			}
			break;
		case AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT2:
			if (resultCode == Activity.RESULT_OK) {
				backImage = ((WalletApplication) getApplication()).getTmpBitmap();
				((WalletApplication) getApplication()).setTmpBitmap(null);
				long time = System.currentTimeMillis();
				// Compress the image as PNG with compression level 80
				backImage = ImageUtils.compress(backImage, 80);
				Log.d(LOGTAG, "80% PNG compression time ms." + (System.currentTimeMillis() - time));
				ImageView imageView = (ImageView) findViewById(R.id.imageBack);
				imageView.setImageBitmap(backImage);
			}
			break;
		case AppConstants.ACTIVITY_ID_EDIT_NOTES:
			if (resultCode == Activity.RESULT_OK) {
				// Notes change only on RESULT_OK; a cancelled edit keeps the old text.
				notes = data.getStringExtra(EditNotesActivity.TEXT_KEY);
			}
			break;
			
		case AppConstants.ACTIVITY_ID_SAVE_PHOTO_ITEM:
			if (resultCode == Activity.RESULT_OK) {
        		// On RESULT_OK the server id replaces the local one; on any other result the local
        		// id is kept, and the activity finishes either way.
        		cardId = data.getLongExtra(CARD_HOST_ID, 0);
        	}
			finishActivity();
			break;
		}
	}

	/**
	 * Always reports RESULT_OK, because the card is already saved locally whether or not the
	 * upload succeeded.
	 */
	private void finishActivity() {
		Intent intent = new Intent();
		intent.putExtra(CARD_HOST_ID, cardId);
		super.finish(RESULT_OK, intent);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOGTAG, "onSaveInstanceState()");
		outState.putLong("cardId", cardId);
		outState.putParcelable("frontImage", frontImage);
		outState.putParcelable("backImage", backImage);
		outState.putBoolean("saveInProgress", saveInProgress);
		outState.putString("notes", notes);
	}

	@Override
	public void dialogFinished(ManagedActivityDialog dialog, int buttonId) {
		switch (dialog.getDialogId()) {
		case Dialogs.DIALOG_ID_SAVE_ON_SERVER:
			// Any answer other than the positive button finishes with the local card id and no
			// upload.
			if (buttonId == Dialog.BUTTON_POSITIVE) {
				Intent intent = new Intent(this, PhotoCardServerActivity.class);
				intent.putExtra(PhotoCardServerActivity.CARD_HOST_ID, cardId);
				startActivityForResult(intent, AppConstants.ACTIVITY_ID_SAVE_PHOTO_ITEM);
			} else {
				finishActivity();
			}
			break;
		default: 
			super.dialogFinished(dialog, buttonId);
			break;
		}
	}
}
