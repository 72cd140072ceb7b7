/*
 * Tells the user a new app version exists, with wording chosen by the intent's "required" extra.
 * The positive button opens Config's install URL in a viewer through ACTION_VIEW. Either button
 * ends the screen with RESULT_OK through the base class's finish(int), so the caller sees the same
 * result code whether or not the user chose to update.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

public class NewVersionActivity extends ManagedDialogsActivity implements View.OnClickListener {

	private static final String LOGTAG = "NewVersionActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_version);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setTitle(R.string.dialog_version_upgrade_title);

		restoreState(savedInstanceState);
		TextView text = (TextView) findViewById(R.id.message);
		// Without the extra the message defaults to the optional-upgrade text.
		boolean required = getIntent().getExtras().getBoolean("required", false);
		if (required) {
			text.setText(R.string.dialog_new_version_required_msg);
		} else {
			text.setText(R.string.dialog_new_version_available_msg);
		}

		Button button = (Button) findViewById(R.id.positiveButton);
		// Both buttons share this activity as listener; onClick tells them apart by view id.
		button.setOnClickListener(this);
		button = (Button) findViewById(R.id.negativeButton);
		button.setOnClickListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(LOGTAG, "onSaveInstanceState()");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(LOGTAG, "onRestoreInstanceState()");
		restoreState(savedInstanceState);
	}

	private void restoreState(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.positiveButton) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(Config.instance().getInstallUrl()));
			startActivity(i);
		}
		// Runs for every click, after the browser intent on the positive path, so the negative
		// button only closes the screen.
		super.finish(RESULT_OK);
	}
}
