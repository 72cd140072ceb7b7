/*
 * Manages a title view and an error message view that take each other's place in the page header.
 * displayError hides the title and shows the message; displayTitle clears the message and shows
 * the title. Both texts are saved with the instance state. onPostCreate restores them, showing the
 * error again if the saved text is non-empty and the title otherwise.
 */
package com.synovan.walgo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.utils.StringUtils;

public class HeaderErrorActivity extends HttpTaskActivity {
		
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
           // Restoring here, after the superclass onPostCreate, runs after the subclass onCreate
           // has set the content view that holds these views.
           super.onPostCreate(savedInstanceState);       
           if(savedInstanceState != null){
                 String err = savedInstanceState.getString("error");
                 TextView title = (TextView)findViewById(R.id.title);
                 title.setText(savedInstanceState.getString("title"));
                 
                 if(StringUtils.hasLength(err)){
                       displayError(err);
                 }else{
                       displayTitle();
                 }                                   
           }
    }
    
		protected void setPageTitle(int r){
			((TextView)findViewById(R.id.title)).setText(r);
 		}

		protected void setPageTitle(String r){
			((TextView)findViewById(R.id.title)).setText(r);
		}

    @Override
    protected void onSaveInstanceState(Bundle outState) {       
           super.onSaveInstanceState(outState);

           TextView v = (TextView)findViewById(R.id.error_message);
           // When no error is shown the message text is "", which the restore step reads as no
           // error and so shows the title.
           outState.putString("error", v.getText().toString());
           

           v = (TextView)findViewById(R.id.title);
           outState.putString("title", v.getText().toString());
          
    }
    
    protected void displayError(int str){
           displayError(getResources().getString(str));
    }

    protected void displayError(String err){
           TextView msg = ((TextView)findViewById(R.id.error_message));
           TextView title = ((TextView)findViewById(R.id.title));

           title.setVisibility(View.GONE);
           msg.setVisibility(View.VISIBLE);
           msg.setText(err);
    }

    protected void displayTitle(){
           TextView msg = ((TextView)findViewById(R.id.error_message));
           TextView title = ((TextView)findViewById(R.id.title));

           msg.setText("");

           title.setVisibility(View.VISIBLE);
           msg.setVisibility(View.GONE);
    }
}
