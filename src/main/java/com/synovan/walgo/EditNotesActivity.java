/*
 * Lets the user edit one block of notes text and hands it back to the caller as an activity
 * result. onCreate fills the field from saved state if there is any, otherwise from the TEXT_KEY
 * extra. onSaveInstanceState writes the field under "notes" so typed text survives a recreation.
 * done returns the text under TEXT_KEY with RESULT_OK, cancel returns RESULT_CANCELED with no
 * data, and each hides the keyboard first.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.synovan.walgo.ui.dialog.ManagedDialogsActivity;

public class EditNotesActivity extends ManagedDialogsActivity {
	
	public static String TEXT_KEY = "TEXT_KEY";
	
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    super.setContentView(R.layout.notes_edit_view);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    
	    // Saved state takes priority over the intent extra, so text typed before a recreation is
	    // not replaced by the caller's original text.
	    if(savedInstanceState != null){
	    	getNotesField().setText(savedInstanceState.getString("notes"));
	    }
	    else{
	    	String text = getIntent().getStringExtra(TEXT_KEY);
	    	if(text != null){
	    		getNotesField().setText(text);
	    	}
	    }

	    // Forces the soft keyboard open so the user can type at once; it is hidden again in
	    // done() and cancel().
	    InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		if(mgr != null){
			mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);			
		}		
     }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString("notes", getNotesField().getText().toString());
	}
	
	EditText getNotesField(){
		return (EditText)findViewById(R.id.notes);
	}
	
	public void done(View View) {
		EditText v = getNotesField();
		
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		Intent data = new Intent();
		// The caller reads the edited text back under the same TEXT_KEY it used to pass in the
		// starting text.
		data.putExtra(TEXT_KEY, getNotesField().getText().toString());
		
		super.finish(Activity.RESULT_OK, data);
	}
	public void cancel(View View) {
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getNotesField().getWindowToken(), 0);
		super.finish(Activity.RESULT_CANCELED);
	}

}
