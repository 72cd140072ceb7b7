package com.synovan.walgo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;
import com.synovan.walgo.domain.IssuerProgram;
import com.synovan.walgo.domain.IssuerProgram.Field;
import com.synovan.walgo.domain.IssuerProgram.FieldType;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericYesNoDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.DefaultEditorActionListener;
import com.synovan.walgo.utils.StringUtils;

import java.util.List;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

/**
 * Activity for creating a new card.
 */
public class OnDemandCardActivity extends OnDemandBaseActivity {
    /**
     * Intent extra holding the program JSON, read with getSerializableExtra in onCreate and cast
     * to JSONObject.
     */
    static final String PROGRAM_EXTRA_KEY = "program";
    public static final String ARTIFACT_TYPE_KEY = "artifact_type";
    /**
     * Intent extra with a reward id; getSupplementRewardProgramId passes it on to createCard only
     * when it is positive.
     */
    public static final String SUPPLEMENT_REWARD_ID_KEY = "REWARD_ID_KEY";

    private static final String LOGTAG = "OnDemandCardActivity";
    private IssuerProgram program;
    /**
     * Index into program.getFields() of the field being edited; -1 means no field is shown, which
     * setupForm treats as the final screen with the add button.
     */
    private int currentIndex = -1;
    /**
     * Set true at the end of onCreate and saved in the bundle, so that after recreation the
     * new-or-existing dialog is not asked a second time.
     */
    private boolean hasStarted;
    /**
     * True when the user answered no to the new-or-existing question; getNextIndex then passes
     * over fields marked isAutoGenerate.
     */
    private boolean skipAutoGenFields;
    /**
     * Server validation errors keyed by the field id as a string, each value an array of messages;
     * while non-null, navigation moves only between fields that have errors.
     */
    JSONObject jsErrors = null;
    // 1 = card, 2 = offer
    private int artifactType = CARD;

    @Override
    protected void registerDialogs() {
        registerDialog(new GenericYesNoDialog(this, Dialogs.DIALOG_ID_NEW_OR_EXISTING_CARD_YES_NO,
            R.string.ondemand_add_card_title, R.string.ondemand_form_new_or_existing_card_msg));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to CARD when the caller passed no artifact type.
        artifactType = getIntent().getIntExtra(OnDemandCardActivity.ARTIFACT_TYPE_KEY, CARD);
        setContentView(R.layout.on_demand_card_view);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if(artifactType == REWARD) {
            ((TextView) findViewById(R.id.title)).setText(R.string.ondemand_add_offer_title);
        } else {
            ((TextView) findViewById(R.id.title)).setText(R.string.ondemand_add_item_title);
        }
        JSONObject json = (JSONObject) this.getIntent().getSerializableExtra(PROGRAM_EXTRA_KEY);
        this.program = new IssuerProgram(json);


        // view top panel
        ((TextView) findViewById(R.id.name)).setText(this.program.getName());
        ((ImageView) findViewById(R.id.image)).setImageBitmap(this.program.getFrontImage());

        // Handle done/enter action in keyboard
        TextView text = (TextView) findViewById(R.id.fieldText);
        text.setOnEditorActionListener(new DefaultEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(LOGTAG, "actionId=" + actionId + "event=" + event);

                boolean consume = false;
                // Done, Go, Next or a hardware enter all act like pressing the next button.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT || super.isEnterAction(actionId, event)) {
                    consume = onNext(null);
                } else {
                    consume = false;
                }

                // keep the keyboard up unless the card was submitted or the input method runs fullscreen
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean fsMode = imm.isFullscreenMode();
                return !consume && !fsMode;
            }
        });

        // On recreation the saved position, answer and errors are restored instead of recomputing
        // the first field.
        if(savedInstanceState != null) {
            this.hasStarted = savedInstanceState.getBoolean("hasStarted", false);
            this.skipAutoGenFields = savedInstanceState.getBoolean("skipAutoGenFields", false);
            this.currentIndex = savedInstanceState.getInt("currentIndex");
            this.jsErrors = (JSONObject) savedInstanceState.getSerializable("errors");
        } else {
            // Passing -1 makes the search start at field 0.
            this.currentIndex = getNextIndex(-1, false);
        }

        if(!hasStarted && hasAutoGenerateFields(program.getFields())) {
            showDialog(Dialogs.DIALOG_ID_NEW_OR_EXISTING_CARD_YES_NO);
        } else {
            setupForm();
            // With no fields currentIndex stays -1, so onNext goes straight to createCard and the
            // user never sees an input.
            if(program.getFields() == null || program.getFields().size() == 0) {
                onNext(null); // proceed as if user clicked "next"
            }
        }
        hasStarted = true;
    }

    private Long getSupplementRewardProgramId()
    {
        // check if user wants to associate this card / special offer with a reward
        long supplementRewardOfferId = getIntent().getLongExtra(OnDemandCardActivity.SUPPLEMENT_REWARD_ID_KEY, -1);
        // Zero or negative ids, including the -1 default used when the extra is missing, become
        // null.
        return supplementRewardOfferId > 0 ? new Long(supplementRewardOfferId) : null;

    }

    /*
     * Method is invoked from *ManagedActivityDialog* when the resulting dialog is finished and closed.
     */
    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int which) {
        if(dialog.getDialogId() == Dialogs.DIALOG_ID_NEW_OR_EXISTING_CARD_YES_NO){
            // a negative answer skips the auto-generated fields
            this.skipAutoGenFields = which == DialogInterface.BUTTON_NEGATIVE;
            this.currentIndex = getNextIndex(-1, false);
            setupForm();
        }
    }

    @Override
    protected void createParentCardActivityStarted() {
        // the parent card activity has been started, close this one
        finish(RESULT_CANCELED);
    }

    /*
     * Find the next field index after afterIndex: only fields with errors when filterWithErrors is set,
     * otherwise any field except auto-generated ones the user chose to skip.
     */
    private int getNextIndex(int afterIndex, boolean filterWithErrors) {
        List<Field> fields = program.getFields();
        int index = -1;
        // The scan starts just past afterIndex, so -1 means from the first field, and the method
        // returns -1 when no field qualifies. Example: with errors only on fields 1 and 3,
        // getNextIndex(1, true) gives 3 and getNextIndex(3, true) gives -1.
        for(index = afterIndex + 1; index < fields.size(); index++) {
            IssuerProgram.Field field = fields.get(index);
            if(filterWithErrors) {
                // skip field with no errors
                if(getFieldErrors(field) == null) continue;
            } else {
                if(field.isAutoGenerate && skipAutoGenFields) continue;
            }
            // this is good field
            return index;
        }
        return -1;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOGTAG, "onSaveInstanceState()");
        outState.putBoolean("hasStarted", this.hasStarted);
        outState.putBoolean("skipAutoGenFields", this.skipAutoGenFields);
        outState.putInt("currentIndex", currentIndex);
        outState.putSerializable("errors", this.jsErrors);
    }

    @Override
    public void statusCompletedOk(OnDemandTask onDemandTask) {
        super.statusCompletedOk(onDemandTask);
        this.finish(RESULT_OK);
    }

    @Override
    protected void statusCardErrors(JSONObject jsCardDataErrors) {
        showErrorToast(getString(R.string.ondemand_form_invalid_entry));
        processValidationErrors(jsCardDataErrors);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGTAG, "onActivityResult(): " + "requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);
        switch (requestCode) {
            case AppConstants.ACTIVITY_ID_SCAN:
                EditText textField = (EditText) findViewById(R.id.fieldText);
                // The scanned text only fills the input; the user still has to press next for
                // getValueAndValidate to store it on the field.
                if (resultCode == RESULT_OK) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                    Log.d(LOGTAG, "SCAN_RESULT_FORMAT=" + format + ", SCAN_RESULT=" + contents);
                    textField.setText(contents);
                } else if (resultCode == RESULT_CANCELED) {
                    Log.d(LOGTAG, "Scan canceled");
                    // On cancel the input keeps its old text and gets focus back.
                    textField.requestFocus();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void processValidationErrors(JSONObject jsCardDataErrors) {
        this.jsErrors = jsCardDataErrors;
        // Restarts at the first field with errors, so the user revisits just those. If no field id
        // appears in the errors, the index is -1 and setupForm shows the final screen.
        this.currentIndex = getNextIndex(-1, true);
        setupForm();
    }

    private JSONArray getFieldErrors(Field field) {
        // Field ids are numeric, so they are turned into strings to match the keys of the errors
        // object.
        return this.jsErrors == null ? null : this.jsErrors.getJSONArray(Long.toString(field.id));
    }

    private String getErrorText(Field field) {
        String errorText = null;
        JSONArray jsErrors = getFieldErrors(field);
        if(jsErrors != null && jsErrors != null && jsErrors.length() > 0) {
            StringBuilder sb = new StringBuilder();
            // Messages are joined with newlines, e.g. ["too short","digits only"] becomes "too
            // short\ndigits only"; the result stays null when there are no messages.
            for(int i = 0; i < jsErrors.length(); i++) {
                if(sb.length() > 0) sb.append('\n');
                sb.append(jsErrors.getString(i));
            }
            errorText = sb.toString();
        }
        return errorText;
    }

    public void onScan(View view) {
        launchScanActivity();
    }

    /**
     * Returns true only when the form was submitted, which the editor listener uses to decide
     * whether to consume the key event.
     */
    public boolean onNext(View view) {
        boolean finish = false;

        // At index -1 no field is shown, so there is nothing to save or check.
        if(this.currentIndex >= 0) {
            if(!getValueAndValidate()) {
                Log.d(LOGTAG, "Validation failed");
                return finish;
            }
        }

        // Uses the same filter as setupForm: while errors are present, fields without errors are
        // passed over.
        int nextIndex = getNextIndex(this.currentIndex, this.jsErrors != null);
        if(nextIndex >= 0) {
            this.currentIndex = nextIndex;
            setupForm();
        } else {
            // the end, call server
            createCard(this.program, artifactType, getSupplementRewardProgramId());
            finish = true;
        }
        return finish;
    }

    /*
     * Return false in case of validation error
     */
    private boolean getValueAndValidate() {
        // save value
        EditText textField = (EditText) findViewById(R.id.fieldText);
        // The text is stored on the Field object before the check, so even an empty entry replaces
        // the earlier value.
        Field field = this.program.getFields().get(currentIndex);
        field.value = textField.getText().toString();

        boolean result = true;
        // Only emptiness is checked here; other rules come back from the server through
        // statusCardErrors.
        if(StringUtils.isEmpty(field.value)) {
            setErrorField(getString(R.string.ondemand_form_validation_error_empty));
            Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
            textField.startAnimation(shake);
            showErrorToast(getString(R.string.ondemand_form_invalid_entry));
            result = false;
        }
        return result;
    }

    private void setNextText() {
        if (artifactType == REWARD){
            ((TextView) this.findViewById(R.id.next)).setText(R.string.ondemand_form_add_offer);
        } else {
            ((TextView) this.findViewById(R.id.next)).setText(R.string.ondemand_form_add_card);
        }
    }

    private void setupForm() {
        Button next = (Button) this.findViewById(R.id.next);
        View msgContainer = this.findViewById(R.id.instructions_container);
        if(currentIndex < 0) {
            setNextText();
            msgContainer.setVisibility(View.GONE);
        } else {
            msgContainer.setVisibility(View.VISIBLE);
            // Looks one field ahead with the same filter as onNext, so the button reads next while
            // more fields follow and add card or add offer on the last one.
            int nextIndex = getNextIndex(this.currentIndex, this.jsErrors != null);
            if(nextIndex < 0) {
                setNextText();
            } else {
                next.setText(R.string.next);
            }
            Field field = this.program.getFields().get(currentIndex);

            // scan button
            View scanButton = findViewById(R.id.scanBtn);
            if(field.isScancode) {
                scanButton.setVisibility(View.VISIBLE);
            } else {
                scanButton.setVisibility(View.GONE);
            }
            String errorText = getErrorText(field);
            // Null or empty error text hides the error box, which clears any message left from the
            // previous field.
            setErrorField(errorText);

            // field prompt
            ((TextView) this.findViewById(R.id.fieldPrompt)).setText(field.prompt);

            // input field
            EditText text = (EditText) this.findViewById(R.id.fieldText);
            text.setInputType(fieldType2InputType(field.type));
            // Shows the value entered earlier when the user comes back to a field, or an empty box
            // the first time.
            text.setText(field.value == null ? "" : field.value);

            // implement "done action" in keyboard
            if(nextIndex >= 0) {
                text.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                text.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            // restart input method (keyboard)
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Restarting input makes the keyboard pick up the new input type and action for the
            // reused EditText.
            imm.restartInput(text);
        }
    }

    private void setErrorField(String errorText) {
        TextView errorBox = (TextView) findViewById(R.id.error_message);
        if(StringUtils.hasLength(errorText)) {
            errorBox.setVisibility(View.VISIBLE);
            errorBox.setText(errorText);
        } else {
            errorBox.setVisibility(View.GONE);
        }
    }
    /*
     * Use zxing library to scan.
     */
    private void launchScanActivity() {
        Intent intentScan = new Intent(this, CaptureActivity.class);
        // The result comes back in onActivityResult under ACTIVITY_ID_SCAN and fills the current
        // field.
        startActivityForResult(intentScan, AppConstants.ACTIVITY_ID_SCAN);

    }

    private boolean hasAutoGenerateFields(List<Field> fields) {
        // True as soon as any one field is marked isAutoGenerate; an empty list gives false.
        for(Field field: fields) {
            if(field.isAutoGenerate) return true;
        }
        return false;
    }

    /**
     * Maps each field type to Android input type flags for the single EditText; types without a
     * case get plain text, and Email combines the text class with the email variation.
     */
    private int fieldType2InputType(FieldType fieldType) {
        int type = InputType.TYPE_CLASS_TEXT;
        switch(fieldType) {
        case Numeric:
            type = InputType.TYPE_CLASS_NUMBER;
            break;
        case Currency:
            type = -8190;
            break;
        case Date:
            type = InputType.TYPE_CLASS_DATETIME;
            break;
        case Email:
            type = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT;
            break;
        default:
            type = InputType.TYPE_CLASS_TEXT;
            break;
        }
        return type;
    }
}
