/*
 * Shows an issuer program's name and card images, taken from a JSON program passed in the intent,
 * with a button that opens OnDemandCardActivity for it. The artifact type from the intent chooses
 * the form; OFFER_OR_NOTIFICATION is resolved from the program's type when the button is pressed.
 * A RESULT_OK from the form closes this screen with RESULT_OK as well, while other results leave
 * it open.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synovan.walgo.domain.IssuerProgram;
import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

import org.json.me.JSONObject;

public class PreviewArtifactActivity extends ManagedDialogsActivity {

	private static final String LOGTAG = "PreviewArtifactActivity";

	public static final String PROGRAM_EXTRA_KEY = "program";
	public static final String ARTIFACT_TYPE_KEY = "artifact_type";

	private IssuerProgram program;
	/**
	 * Defaults to CARD, both here and when the intent lacks the extra.
	 */
	private int artifactType = OnDemandBaseActivity.CARD;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preview_artifact_view);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		artifactType = getIntent().getIntExtra(ARTIFACT_TYPE_KEY, OnDemandBaseActivity.CARD);

		// The program arrives as a serialized JSONObject and is sent on again through
		// program.toJSON().
		JSONObject json = (JSONObject) getIntent().getSerializableExtra(PROGRAM_EXTRA_KEY);
		program = new IssuerProgram(json);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(program.getName(), TextView.BufferType.SPANNABLE);

		Bitmap frontImage = program.getFrontImage();
		Bitmap backImage = program.getBackImage();
				
		if (frontImage != null) {
			ImageView frontView  = (ImageView) findViewById(R.id.frontView);
			frontView.setImageBitmap(frontImage);
		}

		// Notifications show no back image
		if (backImage != null && ! "Notification".equals(program.getType())) { 
			ImageView backView  = (ImageView) findViewById(R.id.backView);
			backView.setImageBitmap(backImage);
			// The back view is made visible only on this path, so notifications and programs
			// without a back image show the front alone.
			backView.setVisibility(View.VISIBLE);
		}
		
		Button createButton = (Button) findViewById(R.id.createButton);
		createButton.setText("  DOWNLOAD THIS ITEM  ");
		createButton.setTextColor(Color.WHITE);
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startItemCreationWorkflow();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOGTAG, "onActivityResult(): requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);
		switch (requestCode) {
		case AppConstants.ACTIVITY_ID_ON_DEMAND_FORM:
			if (resultCode == Activity.RESULT_OK) {
				// A cancelled form leaves the preview open so the user can try again.
				finish(Activity.RESULT_OK);
			}
			break;
		default: 
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void startItemCreationWorkflow() {
		// For example, OFFER_OR_NOTIFICATION with program type "Notification" becomes
		// NOTIFICATION, and with any other type becomes REWARD; all other artifact types pass
		// through unchanged.
		int trueArtifactType = artifactType;
		
		// type 4 is resolved by the program type
		if (artifactType == OnDemandBaseActivity.OFFER_OR_NOTIFICATION) {
			if ("Notification".equals(program.getType())) {
				trueArtifactType = OnDemandBaseActivity.NOTIFICATION;
			} else {
				trueArtifactType = OnDemandBaseActivity.REWARD;
			}
		}
		
		Intent intent = new Intent(this, OnDemandCardActivity.class);
		intent.putExtra(ARTIFACT_TYPE_KEY, trueArtifactType);
		intent.putExtra(PROGRAM_EXTRA_KEY, program.toJSON());
		startActivityForResult(intent, AppConstants.ACTIVITY_ID_ON_DEMAND_FORM);
	}
}
