/*
 * Asks whether to join the missing parent program, using the parent card's name from the intent.
 * Confirming starts OnDemandCardActivity with the program and reward ID passed on, then finishes
 * with RESULT_OK. Any other click finishes with RESULT_CANCELED.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

/**
 * Asks the user whether to create the parent program a reward belongs to.
 */

public class CreateParentActivity extends ManagedDialogsActivity implements View.OnClickListener {
  // the intent keys
  public static final String PARENT_CARD_NAME_KEY="PARENT_CARD_NAME";
  /**
   * The program under this key is forwarded to the join screen under the extra name "program".
   */
  public static final String PROGRAM_EXTRA_KEY="PARENT_CARD_JSON";
  /**
   * Used both to read the incoming reward ID and to pass it on, so both intents share one key.
   */
  public static final String SUPPLEMENT_REWARD_ID_KEY="REWARD_ID_KEY";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.create_parent_program);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setTitle(R.string.ondemand_no_parent_card_create_title);

    TextView text = (TextView) findViewById(R.id.message);
    String parentCardName = getIntent().getStringExtra(PARENT_CARD_NAME_KEY);
    text.setText(getString(R.string.ondemand_no_parent_card_create_msg, parentCardName));

    Button positiveButton = (Button) findViewById(R.id.positiveButton);
    positiveButton.setOnClickListener(this);

    Button negativeButton = (Button) findViewById(R.id.negativeButton);
    negativeButton.setOnClickListener(this);
  }

  public void onClick(View v) {
    if (v.getId() == R.id.positiveButton) {
      // open the program join screen
      Intent joinIntent =  new Intent(this, OnDemandCardActivity.class);
      joinIntent.putExtra("program", getIntent().getSerializableExtra(PROGRAM_EXTRA_KEY));
      // A missing reward ID is passed on as 0.
      joinIntent.putExtra(SUPPLEMENT_REWARD_ID_KEY, getIntent().getLongExtra(SUPPLEMENT_REWARD_ID_KEY, 0l));
      startActivity(joinIntent);
      // The join screen is started before this page finishes with RESULT_OK.
      super.finish(Activity.RESULT_OK);
    } else {
      // cancel
      super.finish(Activity.RESULT_CANCELED);
    }
  }
}
