/*
 * Builds a registration form from the session's demographic profile and sends the user's answers
 * on. Each field gets one view: "Text" fields get an editable text box, "Enum" fields get a label
 * that opens a pick list, and "WS_Enum" fields get choices fetched from a web service. A WS_Enum
 * URL can embed another field's name between two "..." delimiters. When that field's choice
 * changes, onEnumUpdated puts its value into the URL and starts a WSEnumTask. taskCompleted then
 * stores the returned choices and builds that field's pick list. createFields fills the three maps
 * keyed by field name, and the other methods read them.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.synovan.walgo.domain.DemographicProfile;
import com.synovan.walgo.domain.DemographicProfile.DemographicField;
import com.synovan.walgo.domain.PhoneNumber;
import com.synovan.walgo.http.RegisterUpdateTask;
import com.synovan.walgo.http.WSEnumTask;
import com.synovan.walgo.utils.DefaultEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;

public class DemographicInfoActivity extends RegistrationBaseActivity {
	/**
	 * Key into answers for the field that onCreate fills in from the stored phone number.
	 */
	private static final String COUNTRY_FIELDNAME = "country";
    /**
     * Marks both ends of a field name embedded in a WS_Enum URL, e.g. "a/...country.../b" embeds
     * "country".
     */
    private static final String EMBEDDED_FIELDNAME_DELIMETER = "...";
    
    /**
     * Maps a field name to the view created for it; only fields with one of the three recognised
     * types get an entry.
     */
    private HashMap<String, View> answers;
	/**
	 * Filled alongside answers; taskCompleted, submitDemographicInfo and
	 * substituteEmbeddedFieldNames use it to find a field's type and choices by name.
	 */
	private HashMap<String, DemographicField> fieldNameToDemographicField;
    /**
     * Maps an embedded field name to the WS_Enum field whose URL contains it; if two WS_Enum
     * fields embed the same name, the later one replaces the earlier.
     */
    private HashMap<String, DemographicField> substitutionFieldNameToWSDemographicField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.demographic_info_view);
        
        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        
        DemographicProfile profile = SessionManager.getInstance().getDemographicProfile();
        
        // Segments are joined with a blank line between them, so ["A","B"] gives "A\n\nB" and an
        // empty list gives "".
        List<String> profileHeadingSegments = profile.getHeading();
        String headingText = "";
        for(String headingSegment : profileHeadingSegments) {
        	if(headingText.length() > 0) {
        		headingText += ("\n\n" + headingSegment);
        	} else {
        		headingText += headingSegment;
        	}
        }
    	setPageTitle(headingText);
        
        // Must run before the prefill below, because it creates the answers map that the prefill
        // reads.
        createFields(profile);
        
        PhoneNumber phoneNumber = ApplicationSettings.getInstance().getPhoneNumber();
        // Prefills only when the stored number has a local part and a positive country code; the
        // call to onEnumUpdated then starts a fetch for any WS_Enum field whose URL embeds
        // "country".
        if(phoneNumber != null && phoneNumber.getLocalNumber().length() > 0 && phoneNumber.getCountryCode() > 0) {
        	View countryView = answers.get(COUNTRY_FIELDNAME);
        	if(countryView != null){
        		// Every view createFields makes is a TextView or a subclass of it, so the cast
        		// holds for any field that has a view.
        		TextView textView = (TextView) countryView;
    			textView.setText(phoneNumber.getNormalizedCountry());
    			onEnumUpdated(COUNTRY_FIELDNAME);
    		}
        }
    }
    
    @Override
    protected void taskCompleted(Task task) {
    	if("WSEnumTask".equals(task.getType())) {
    		WSEnumTask wsEnumTask = (WSEnumTask)task;
    		List<NameValuePair> enumValues = wsEnumTask.getEnumValues();
    		if(enumValues != null) {
    			// The task's field name comes from the WS_Enum field that onEnumUpdated looked up,
    			// so that field is registered here.
    			DemographicField wsEnumField = fieldNameToDemographicField.get(wsEnumTask.getFieldName());
    			// Storing the choices on the field lets submitDemographicInfo later turn the
    			// chosen name back into its value.
    			wsEnumField.setEnumValues(enumValues);
    			updateWSEnumView(wsEnumTask.getFieldName(), wsEnumTask.getPrompt(), enumValues);	        				
        	} 
    	} else {
    		super.taskCompleted(task);
    	}
    }
    
	/**
	 * Failures with the device update all go to the base onFailed, while onRetry sends the update
	 * again with the session password.
	 */
	public void onUnauthorized() {
    	super.onFailed();
    }
    
    public void onInvalidPhoneNumber() {
    	super.onFailed();
    }
    
    public void onRetry() {
    	super.updateDevice(SessionManager.getInstance().getPassword());
    }
    
    public void onInvalidPassword(int attemptsLeft) {
        super.onFailed();
	}
    
    public void onInvalidDemographicInfo() {
    	finish(RegisterUpdateTask.RESULT_INVALID_DEMOGRAPHIC_INFO);
    }
    
	/**
	 * Syncs the wallet before the base success handling, unless security answers are switched off
	 * in settings.
	 */
	protected void onSuccess(String password) {
    	if(!ApplicationSettings.getInstance().isNoSecurityAnswers()) {
    		getWalletApplication().sync();
    	}
		super.onSuccess(password);
    }
    
    /**
     * The result arrives later through taskCompleted.
     */
    private void getWSEnumValues(String fieldName, String prompt, String wsEnumUrl) {
    	WSEnumTask task = new WSEnumTask(getWalletApplication(), fieldName, prompt, wsEnumUrl);
		super.startTask(task);
    }
    
    /**
     * Clears the maps and the container first, so a second call replaces the whole form. Fields of
     * any other type get no view and no map entries. Only the first non-empty error message is
     * shown.
     */
    private void createFields(DemographicProfile profile) {
    	ViewGroup form = (ViewGroup)findViewById(R.id.demographicFieldContainer);
    	answers = new HashMap<String, View>();
    	substitutionFieldNameToWSDemographicField = new HashMap<String, DemographicField>();
    	fieldNameToDemographicField = new HashMap<String, DemographicField>();
    	form.removeAllViews();
    	
    	boolean errorMsgSet = false;
    	for(DemographicField demographicField : profile.getFields()) {
    		View fieldView = null;
    		if("Text".equals(demographicField.getFieldType())) {
    			fieldView = createTextView(demographicField.getPrompt(), demographicField.getAnswer());  			  
    		} else if("Enum".equals(demographicField.getFieldType())) {   			
    			fieldView = createEnumView(demographicField.getFieldName(), demographicField.getPrompt(), demographicField.getEnumValues(), demographicField.getAnswer());   			    				
    		} else if("WS_Enum".equals(demographicField.getFieldType())) {   			
    			fieldView = createWSEnumView(demographicField.getPrompt(), demographicField.getAnswer());   			   
    			// The WS_Enum view starts with no click handler; it gets its pick list once
    			// updateWSEnumView receives the choices.
    			String embeddedFieldName = getEmbeddedFieldNameFromUri(demographicField.getWSEnumUrl());
        		if(embeddedFieldName != null) {
                	substitutionFieldNameToWSDemographicField.put(embeddedFieldName, demographicField);   		        				 
        		}
    		}  

    		if(fieldView != null) {
    			answers.put(demographicField.getFieldName(), fieldView);
    			fieldNameToDemographicField.put(demographicField.getFieldName(), demographicField);
    			form.addView(fieldView);
    			// The flag ensures that later fields' error messages don't replace the first one
    			// shown.
    			if(!errorMsgSet && demographicField.getErrorMsg() != null && demographicField.getErrorMsg().length() > 0) {
    				displayError(demographicField.getErrorMsg());
    				errorMsgSet = true;
    			}
    		}
    	}
    }
    
    private EditText createTextView(String prompt, String answer) {
    	DefaultEditText textField = new DefaultEditText(this);
    	textField.setHint(prompt);
    	textField.setText(answer);
    	// Keeps the entry on one line that scrolls sideways instead of wrapping.
    	textField.setHorizontallyScrolling(true);
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    	textField.setLayoutParams(layoutParams);
    	
    	return textField;
	}
    
    /**
     * The label shows the saved answer, or the prompt when there is none. Tapping it opens a
     * single-choice dialog built from the names in enumValues.
     */
    private TextView createEnumView(final String fieldName, final String prompt, final List<NameValuePair> enumValues, String answer) {
    	final TextView textView = (TextView)getLayoutInflater().inflate(R.layout.demographic_enum_view, null);
    	if(answer != null && answer.length() != 0) {
    		textView.setText(answer);
    	} else {
    		textView.setText(prompt);
    	}
        
    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getNames(enumValues));
    	final Activity activity = this;

    	textView.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// Preselects the current label; while the prompt is still shown no name matches,
    			// so idx is -1 and nothing is checked.
    			int idx = findIndexByName(enumValues, textView.getText().toString());
            	Dialog pickFromEnumDialog = new AlertDialog.Builder(activity)
            	.setTitle(prompt)
            	.setSingleChoiceItems(adapter, idx, new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			String item = adapter.getItem(which);
            			if(item != null) {
            				textView.setText(item);
            			}
            			dialog.dismiss();
            			// Runs after the label is updated, so any WS_Enum field that depends on
            			// this field is fetched with the new choice.
            			onEnumUpdated(fieldName);
            		}
            	}
            	).create();
            	pickFromEnumDialog.show();
    		}
    	});
    	
    	return textView;
	}
    
    private TextView createWSEnumView(final String prompt, String answer) {
    	final TextView textView = (TextView)getLayoutInflater().inflate(R.layout.demographic_enum_view, null);
    	if(answer != null && answer.length() != 0) {
    		textView.setText(answer);
    	} else {
    		textView.setText(prompt);
    	}
        
    	return textView;
	}
    
    /**
     * Resets the label to the prompt, so any earlier choice is cleared and must be picked again
     * from the new list. It returns without change when the field has no view.
     */
    private void updateWSEnumView(final String fieldName, final String prompt, final List<NameValuePair> enumValues) {
    	if(fieldName == null || enumValues == null) {
    		return;
    	}
    	
    	View fieldView = answers.get(fieldName);
    	if(fieldView == null || !(fieldView instanceof TextView)) {
    		return;
    	}
    			
    	final TextView textView = (TextView)fieldView;
    	
    	textView.setText(prompt);

    	final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getNames(enumValues));
    	final Activity activity = this;

    	// Replaces any earlier click handler, so a repeat fetch swaps in the new list.
    	textView.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			int idx = findIndexByName(enumValues, textView.getText().toString());
    			Dialog pickFromEnumDialog = new AlertDialog.Builder(activity)
    			.setTitle(prompt)
    			.setSingleChoiceItems(adapter, idx, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					String item = adapter.getItem(which);
    					if(item != null) {
    						textView.setText(item);
    					}
    					dialog.dismiss();
    					onEnumUpdated(fieldName);
    				}
    			}
    			).create();
    			pickFromEnumDialog.show();
    		}
    	});     	
    }
    
    /**
     * Walks the profile fields in order, so userAnswers matches the fields index by index, and a
     * field without a view adds "". Enum and WS_Enum labels are turned back into values.
     * Validation stops at the first unanswered field, shows an error and leaves the profile
     * unchanged.
     */
    public void submitDemographicInfo(View view) {
    	DemographicProfile profile = SessionManager.getInstance().getDemographicProfile();
    	List<DemographicField> profileFields = profile.getFields();
		List<String> userAnswers = new ArrayList<String>();
    	
		for(DemographicField demographicField : profileFields) {
			View fieldView = answers.get(demographicField.getFieldName());
			if(fieldView == null || !(fieldView instanceof TextView)) {
				userAnswers.add("");
				continue;
			}
			
			if("Enum".equals(demographicField.getFieldType()) || "WS_Enum".equals(demographicField.getFieldType())) {
				List<NameValuePair> enumValues = demographicField.getEnumValues();
				// A label that still shows the prompt matches no choice, so the index is -1 and
				// the error branch runs.
				int nameValuePairIndex = findIndexByName(enumValues, ((TextView)fieldView).getText().toString());
				if(nameValuePairIndex != -1) {
					userAnswers.add(enumValues.get(nameValuePairIndex).getValue());
				} else {		
					displayError(getString(R.string.demographic_choice_empty, demographicField.getPrompt()));
					hideVirtualKeyboard();
					return;
				}
			} else {
				String enteredAnswer = ((TextView)fieldView).getText().toString();
				if(enteredAnswer != null && enteredAnswer.length() != 0) {
					userAnswers.add(((TextView)fieldView).getText().toString());
				} else {
					displayError(getString(R.string.demographic_text_empty, demographicField.getPrompt()));
					hideVirtualKeyboard();
					return;
				}
			}
		}

		// The answers are stored before the registration update starts, using the session
		// password.
		profile.updateFieldAnswers(userAnswers);
		
		super.updateDevice(SessionManager.getInstance().getPassword());
	}

	/**
	 * Only fields embedded in some WS_Enum URL start a fetch; the URL is filled in again from the
	 * stored template each time, with the current choice.
	 */
	private void onEnumUpdated(String enumFieldName) {
		DemographicField wsEnumField = substitutionFieldNameToWSDemographicField.get(enumFieldName);
		if(wsEnumField != null) {
			String paramSubstitutedUri = substituteEmbeddedFieldNames(wsEnumField.getWSEnumUrl());
			getWSEnumValues(wsEnumField.getFieldName(), wsEnumField.getPrompt(), paramSubstitutedUri);
		}
	}
	
	/**
	 * Names keep list order, so adapter positions match indexes in the pair list; a null list
	 * gives an empty array.
	 */
	private String[] getNames(List<NameValuePair> source) {
		String[] names;
		if(source == null) {
    		names = new String[]{};
    	} else {
    		names = new String[source.size()];
    		int i = 0;
        	for(NameValuePair nameValuePair : source) {
        		names[i++] = nameValuePair.getName();
        	}
    	}
		
    	return names;
    }
    
    /**
     * Returns the index of the first exact, case-sensitive name match, or -1 for a null list or no
     * match.
     */
    private int findIndexByName(List<NameValuePair> source, String name) {
    	int index = -1;
    	if(source != null) {
    		for(int i = 0; i < source.size(); i++) {
    			NameValuePair nameValuePair = source.get(i);
    			if(nameValuePair.getName().equals(name)) {
    				return i;
    			}
    		}
    	}
    	
    	return index;
    }

    // Returns the field name enclosed between the first two delimiters in the uri, or null
    private String getEmbeddedFieldNameFromUri(String uri) {   	
    	String embeddedFieldName = null;
    	
    	if(uri != null && uri.length() != 0) {
    		// For "a/...country.../b" the first delimiter is at 2, the name starts at 5 and the
    		// second delimiter is at 12, giving "country".
    		int startEmbeddedFieldNameIndex = uri.indexOf(EMBEDDED_FIELDNAME_DELIMETER);
    		if(startEmbeddedFieldNameIndex != -1) {
    			int startContainedNameIndex = startEmbeddedFieldNameIndex + EMBEDDED_FIELDNAME_DELIMETER.length();
    			int endContainedNameIndex = uri.indexOf(EMBEDDED_FIELDNAME_DELIMETER, startContainedNameIndex);
    			embeddedFieldName = uri.substring(startContainedNameIndex, endContainedNameIndex);
    		}
    	}
    	
    	return embeddedFieldName;
    }
   
    /**
     * Replaces only the first embedded name, with its delimiters, by that field's current answer.
     * Enum fields give the value of the chosen pair; other types give the displayed text. The URL
     * is returned unchanged when the named field has no view.
     */
    private String substituteEmbeddedFieldNames(String uri) {
    	String result = uri;
    	String embeddedFieldName = getEmbeddedFieldNameFromUri(uri);
    	
    	if(embeddedFieldName != null && embeddedFieldName.length() > 0) {
    		View fieldView = answers.get(embeddedFieldName);
    		if(fieldView == null || !(fieldView instanceof TextView)) {
    			return result;
    		}
    		
    		String substitutionValue = null;
    		DemographicField demographicField = fieldNameToDemographicField.get(embeddedFieldName);
    		
    		if("Enum".equals(demographicField.getFieldType())) {
    			List<NameValuePair> enumValues = demographicField.getEnumValues();
    			int nameValuePairIndex = findIndexByName(enumValues, ((TextView)fieldView).getText().toString());
    			if(nameValuePairIndex != -1) {
    				substitutionValue = enumValues.get(nameValuePairIndex).getValue();
    			}
    		} else {
    			substitutionValue = ((TextView)fieldView).getText().toString(); 			
    		}
    		
    		int startEmbeddedFieldNameIndex = uri.indexOf(EMBEDDED_FIELDNAME_DELIMETER);
			int endEmbeddedFieldNameIndex = uri.indexOf(EMBEDDED_FIELDNAME_DELIMETER, startEmbeddedFieldNameIndex + EMBEDDED_FIELDNAME_DELIMETER.length());
    		// With "a/...country.../b" and a value "X": the prefix ends before 2 ("a/"), the
    		// suffix starts at 12+3=15 ("/b"), giving "a/X/b".
    		result = uri.substring(0, startEmbeddedFieldNameIndex) + substitutionValue + uri.substring(endEmbeddedFieldNameIndex + EMBEDDED_FIELDNAME_DELIMETER.length());
    	}
    	
    	return result;
    }
    
    private void hideVirtualKeyboard() {
    	// Called after a validation error; it scrolls the form back to the top and then hides the
    	// soft keyboard.
    	ScrollView scrollView = ((ScrollView)findViewById(R.id.demographicScrollView));
		scrollView.fullScroll(ScrollView.FOCUS_UP);
	    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View curView = getCurrentFocus();
	    // With no focused view the window's own token is passed.
	    if(curView == null) {
	    	inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } else {
	    	inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }	
	}
}
