/*
 * Shows one secure card's prompts as a form, sends the typed answers to the host to authorize the
 * card, and reports the outcome to the calling activity as a result code. onCreate looks the card
 * up by the host id in the intent, builds one text field per prompt and wires the two buttons.
 * Accept copies the fields into the card, serializes them as a JSON query and starts an HTTP task.
 * httpTaskCompletedOk then either finishes or shows one of the dialogs registered in
 * registerDialogs, and closing the invalid-state dialog deletes the card locally.
 */
package com.synovan.walgo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.JsonNameValuePair;
import com.synovan.walgo.domain.SecureCard;
import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.ErrorMessageDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.CMTHostUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class SecureCardFormActivity extends HttpTaskActivity {

    private final static String LOGTAG = "SecureCardFormActivity";

    public final static String HOST_ID_KEY = "hostId";

    public final static String TYPE_KEY = "type";

    /**
     * Maps each prompt name to the field that holds its answer; createFields fills it and Accept
     * reads it.
     */
    private HashMap<String, EditText> answers;


    /**
     * Registers the three dialogs that httpTaskCompletedOk shows: wrong answer, an unexpected
     * result code, and invalid card state.
     */
    @Override
    protected void registerDialogs() {
        registerDialog(new ErrorMessageDialog(this, Dialogs.DIALOG_ID_CARD_AUTH_WRONG_ANSWER, R.string.incoming_card_auth_failed_title, R.string.incoming_card_auth_failed_message));
        registerDialog(new ErrorMessageDialog(this, Dialogs.DIALOG_ID_CARD_AUTH_COMMUNICATION_ERROR, R.string.incoming_card_auth_failed_title, R.string.incoming_card_auth_error_message));
        registerDialog(new ErrorMessageDialog(this, Dialogs.DIALOG_ID_CARD_AUTH_INVALID_STATE, R.string.incoming_card_auth_failed_title, R.string.incoming_card_auth_invalid_state_message));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // When the extra is absent the id is 0; dialogFinished re-reads it the same way to delete
        // this card.
        long hostId = getIntent().getLongExtra(HOST_ID_KEY, 0);

        Card c = CardManager.getInstance().getCard(hostId, BaseCard.TYPE_SECURE_CARD);

        if (c == null) {
            Log.d(LOGTAG, "Card not found: hostId=" + hostId);
            finish();
        } else if (c.getType() != BaseCard.TYPE_SECURE_CARD) {
            Log.d(LOGTAG, "Not a Secure Card:" + c);
            finish();
        } else {
            final SecureCard card = (SecureCard) c;

            setTitle(card.getName());
            // createFields calls setContentView, so it must run before the findViewById calls
            // below.
            createFields(card);

            Button acceptBtn = (Button) findViewById(R.id.accept);
            Button declineBtn = (Button) findViewById(R.id.decline);


            acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOGTAG, "Authorizing secure card:" + card);

                    // The card's answers are reset first, then refilled from every field by prompt
                    // name; HashMap iteration order is unspecified, so the setAnswer calls have no
                    // fixed order.
                    card.resetAnswers();
                    for (Map.Entry<String, EditText> pair : answers.entrySet()) {
                        card.setAnswer(pair.getKey(), pair.getValue().getText().toString());
                    }

                    String myPhoneNumber = ApplicationSettings.getInstance().getPhoneNumber().getNumber();
                    String communicationToken = SessionManager.getInstance().getCommunicationToken();
                    String url = getAuthorizeCardUrl(myPhoneNumber);
                    String query = buildCardAuthorizationQuery(card);

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("token", communicationToken));
                    params.add(new BasicNameValuePair("query", query));

                    CMTHostUtils.addCardDimensionsParams(params, SecureCardFormActivity.this);

                    // The reply arrives later in httpTaskCompletedOk.
                    startHttpTask(url, params);
                }
            });

            declineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(LOGTAG, "secure card discarded:" + card);
                    // The result carries the host id and the secure type so the caller can tell
                    // which card to discard.
                    Intent data = new Intent();
                    data.putExtra(HOST_ID_KEY, hostId);
                    data.putExtra(TYPE_KEY, BaseCard.TYPE_SECURE_CARD);
                    setResult(AppConstants.ACTIVITY_RESULT_DISCARD_CARD, data);
                    finish();
                }
            });
        }
    }


    /**
     * Builds one JSON object, for example {"id":42,"answers":[a0,a1]} for host id 42 and two
     * answers, where each element comes from that answer's toJSON in getAnswers order.
     */
    private String buildCardAuthorizationQuery(SecureCard card) {
        JsonNameValuePair[] answers = card.getAnswers();
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < answers.length; i++) {
            jsonArray.put(answers[i].toJSON());
        }

        JSONObject json = new JSONObject();
        json.put("id", card.getHostId());
        json.put("answers", jsonArray);

        return json.toString();
    }

    /**
     * For number 5551234 this gives the host URL followed by /phones/5551234/authorize_card/, with
     * the number inserted as given.
     */
    private static String getAuthorizeCardUrl(String myPhoneNumber) {

        return Config.instance().getHostUrl() + "/phones/" + myPhoneNumber + "/authorize_card/";
    }

    @Override
    protected void httpTaskCompletedOk(HttpTask httpTask) {
        final HttpResult result = httpTask.getResult();

        final JSONObject response = (JSONObject) result.getPayload();

        // Only OK closes the activity. Fail and invalid state keep the form behind their dialog,
        // and any other code counts as a communication error.
        int resultCode = CMTHostUtils.doParseAuthorizationTaskResponse(response);

        switch(resultCode) {
            case CMTHostUtils.CARD_AUTH_RESULT_OK:
                setResult(AppConstants.ACTIVITY_RESULT_SECURE_CARD_ACTIVATED);
                finish();

                break;

            case CMTHostUtils.CARD_AUTH_RESULT_FAIL:
                showDialog(Dialogs.DIALOG_ID_CARD_AUTH_WRONG_ANSWER);
                break;

            case CMTHostUtils.CARD_AUTH_INVALID_STATE:
                showDialog(Dialogs.DIALOG_ID_CARD_AUTH_INVALID_STATE);
                break;

            default:
                showDialog(Dialogs.DIALOG_ID_CARD_AUTH_COMMUNICATION_ERROR);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sets a result of its own, not decline's discard, and sends no card data.
        setResult(AppConstants.ACTIVITY_RESULT_BACK);
        finish();
    }

    /**
     * Acts only on the invalid-state dialog, whichever button closed it: the card is deleted from
     * CardManager and the activity finishes. The other dialogs just close and leave the form open
     * for another try.
     */
    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int button) {
        switch (dialog.getDialogId()) {
            case Dialogs.DIALOG_ID_CARD_AUTH_INVALID_STATE: {
                long hostId = getIntent().getLongExtra(HOST_ID_KEY, 0);
                CardManager.getInstance().deleteCard(hostId, BaseCard.TYPE_SECURE_CARD);
                finish();
            }

            break;

        }
    }

    /**
     * Inflates the form, shows the card's display message, then adds one field per prompt,
     * labelled with the prompt value and stored under the prompt name. A later prompt with the
     * same name replaces the earlier field in the map, so only the later field's text is sent.
     */
    private void createFields(SecureCard card) {
        LayoutInflater factory = LayoutInflater.from(this);

        ViewGroup layout = (ViewGroup) factory.inflate(R.layout.secure_card_form, null);
        ViewGroup form = (ViewGroup) layout.findViewById(R.id.form);
        TextView message = (TextView) layout.findViewById(R.id.message);
        message.setText(card.getDisplayMessage());

        int idSeq = 1;
        answers = new HashMap<String, EditText>();
        for (NameValuePair prompt : card.getPrompts()) {

            ViewGroup field = (ViewGroup) factory.inflate(R.layout.secure_card_field, null);

            TextView promptText = (TextView) field.findViewById(R.id.fieldPrompt);
            promptText.setText(prompt.getValue());


            EditText text = (EditText) field.findViewById(R.id.fieldText);
            // All fields come from one layout and share one id, so each gets its own id counting
            // up from 1.
            text.setId(idSeq++);

            answers.put(prompt.getName(), text);

            form.addView(field);
        }
        form.requestLayout();


        setContentView(layout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
