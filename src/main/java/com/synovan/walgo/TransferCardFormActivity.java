/*
 * Lets the user send one stored card to another phone number, either as a transfer or as a share,
 * and reports the server's answer on screen. onCreate looks up the card from the intent's host id
 * and type, restores or guesses the country, and wires the country picker, the contact picker and
 * the send button. validateAndSend checks the country and number, then builds form parameters and
 * passes them, with the URL from getUrl, to the base class's HTTP task; the completion overrides
 * then read the JSON status. The fields country and error are shared between these steps and saved
 * in the instance state so they survive recreation. A successful transfer deletes the card locally
 * before finishing, while a share leaves it in place.
 */
package com.synovan.walgo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.PhoneNumber;
import com.synovan.walgo.domain.contacts.Contact;
import com.synovan.walgo.domain.contacts.ContactAPISdk5;
import com.synovan.walgo.domain.contacts.ContactList;
import com.synovan.walgo.domain.contacts.Phone;
import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.ui.dialog.CountryCodesDialog;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.CountryCodeItem;
import com.synovan.walgo.utils.PhoneNumberUtils;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONObject;

/**
 * Sends (transfers or shares) a card to a specified user.
 */
public class TransferCardFormActivity extends HttpTaskActivity {
    private static final String LOGTAG = "TransferCardFormActivity";
    
    /**
     * Intent extra keys read by onCreate; the caller must supply hostId and type so CardManager
     * can find the card.
     */
    public static final String HOST_ID_KEY = "hostId";
    public static final String TYPE_KEY = "type";
    /**
     * The operation extra selects the URL and the action taken after success; any value other than
     * OPERATION_TRANSFER, including a missing one, is treated as a share.
     */
    public static final String OPERATION = "operation";
    public static final String OPERATION_TRANSFER = "transfer";
    public static final String OPERATION_SHARE = "share";
    
    /**
     * Request code that lets onActivityResult recognise the answer from the contact picker.
     */
    private static final int PICK_CONTACT = 8001010;
    /**
     * Result code the activity finishes with after a transfer, once the card has been removed from
     * CardManager, so the caller can tell it apart from a share.
     */
    public static final int RESULT_TRANSFERED_AND_DELETED = 1011;
    /**
     * Created in registerDialogs and compared by dialog id in dialogFinished to pick out the
     * country choice.
     */
    private CountryCodesDialog countryCodesDialog;

    /**
     * Card being sent; null only when the lookup in onCreate fails, and then the activity finishes
     * before any listener that uses it is set.
     */
    private Card card;
    /**
     * Country whose numeric code prefixes the recipient number; validateAndSend refuses to send
     * while it is null.
     */
    private CountryCodeItem country;
    /**
     * Error text shown under the form; null hides the message view.
     */
    private String error;

    @Override
    protected void registerDialogs() {
        registerDialog(countryCodesDialog = new CountryCodesDialog(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_card_form);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Saved values are read first so that a chosen country and the last error survive
        // recreation; the fallback below runs only when no country was saved.
        if (savedInstanceState != null) {
            country = (CountryCodeItem) savedInstanceState.getSerializable("country");
            error = savedInstanceState.getString("error");
        }
        
        // Without a saved choice, the country defaults to that of the device owner's registered
        // number, if there is one; otherwise the user must pick one.
        if (country == null) {
            final PhoneNumber phoneNumber = ApplicationSettings.getInstance().getPhoneNumber(); 
            if (phoneNumber != null) {
                country = new CountryCodeItem(phoneNumber.getCountry(), phoneNumber.getCountryCode());
            }
        }
        // A missing extra yields 0 for both id and type, which simply makes the lookup fail.
        long hostId = getIntent().getLongExtra(HOST_ID_KEY, 0);
        byte type = getIntent().getByteExtra(TYPE_KEY, (byte) 0);
        card = CardManager.getInstance().getCard(hostId, type);
        // With no card the screen closes at once and none of the listeners below are set.
        if (card == null) {
            Log.d(LOGTAG, "Card not found: hostId=" + hostId);
            finish();
        } else {
            setTitle(R.string.send_artifact_title);
            final TextView countryDropDown = (TextView) findViewById(R.id.country);
            countryDropDown.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    showDialog(Dialogs.DIALOG_ID_COUNTRY_CODES);
                }
            });
            if (country != null) {
                countryDropDown.setText(country.country);
            }
    
            View selectContact = findViewById(R.id.button_select_contact);
            selectContact.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intentContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intentContact, PICK_CONTACT);
                }
            });
            final Button sendBtn = (Button) findViewById(R.id.send);
            sendBtn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    validateAndSend();
                }
            });
            // Redisplays an error restored from the saved state, or hides the view when there is
            // none.
            showError();
        }    
    }

    

    /**
     * Syncs the error view with the error field: text shown and visible when set, gone when null.
     */
    private void showError() {
        final TextView errMsg = (TextView)findViewById(R.id.error_message);
        if (error != null) {
            errMsg.setText(error);
            errMsg.setVisibility(View.VISIBLE);
        } else {
            errMsg.setVisibility(View.GONE);
        }
    }
    
    private void validateAndSend() {
        Log.d(LOGTAG, "Send card:" + getIntent().getLongExtra(HOST_ID_KEY, 0));
        final TextView errMsg = (TextView)findViewById(R.id.error_message);
        // Without a country the send is refused, and the country field is focused and shaken
        // instead of showing error text.
        if (country == null) {
            final TextView countryDropDown = (TextView) findViewById(R.id.country);
            countryDropDown.requestFocus();
            countryDropDown.setSelected(true);
            countryDropDown.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else {
            final EditText phoneNumberEdit = (EditText) findViewById(R.id.phone_field);
            // The typed number is normalised before validation, and this same normalised form is
            // what gets sent.
            final String phoneNumber =  PhoneNumberUtils.normalize(phoneNumberEdit.getText().toString());
            if (!PhoneNumberUtils.isValid(phoneNumber)) {
                errMsg.setText(R.string.dialog_errormsg_wrong_phone_number);
                errMsg.setVisibility(View.VISIBLE);
                phoneNumberEdit.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            } else {
                // Clears any earlier server error before a new request.
                error = null;
                showError();
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                final String countryCode = Integer.toString(country.code); 
                params.add(new BasicNameValuePair("country_code", countryCode));
                params.add(new BasicNameValuePair("country_name", country.country));
                // The recipient is the country code digits followed directly by the local number,
                // for example code 44 and number 7700900123 give 447700900123, with no plus sign
                // or separator.
                final String to = countryCode + phoneNumber;
                params.add(new BasicNameValuePair("to", to));
                
                // Rewards and ordinary cards use different parameter names for the same host id;
                // discard is always sent as false.
                params.add(new BasicNameValuePair(isReward() ? "reward_id" : "card_id", Long.toString(getIntent().getLongExtra(HOST_ID_KEY, 0))));
                params.add(new BasicNameValuePair("discard", "false"));
                params.add(new BasicNameValuePair("token", SessionManager.getInstance().getCommunicationToken()));
                
                // The outcome arrives later in httpTaskCompletedOk or httpTaskFailed.
                super.startHttpTask(getUrl(), params);
            }
        }
    }

    /**
     * The path is built from the host URL and the device owner's own number: a transfer posts to
     * /transfer_card, and a share posts to /share_reward for a reward card and to /copy_card
     * otherwise.
     */
    private String getUrl() {
        return isTransfer() ? 
            Config.instance().getHostUrl() + 
              "/phones/" + ApplicationSettings.getInstance().getPhoneNumber().getNumber() + "/transfer_card" :
           Config.instance().getHostUrl() + 
              "/phones/" + ApplicationSettings.getInstance().getPhoneNumber().getNumber() + 
                (isReward() ? "/share_reward" : "/copy_card");
    }

    private boolean isTransfer() {
        final String operation = getIntent().getStringExtra(OPERATION); 
        return OPERATION_TRANSFER.equals(operation);
    }
    
    
    /**
     * Only country and error are written here; onCreate reads them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("country", country);
        outState.putString("error", error);
    }
   
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGTAG, "onActivityResult=" + resultCode);
        // Only a confirmed pick from the contact picker fills the phone field; cancelled picks are
        // ignored.
        switch (requestCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    setContactInfo(data);
                }
            default:
                break;
        }
    }

    private boolean isReward() {
        return card.getType() == BaseCard.TYPE_REWARD;
    }

    /**
     * Fills the phone field from the picked contact and asks the user only when the choice is
     * ambiguous. A single phone is used directly; among several phones, a single mobile is used
     * directly; several mobiles are offered in a dialog; with no mobile at all, every phone is
     * offered. For example, three phones of which two are mobile give a two-item dialog.
     */
    private void setContactInfo(Intent data) {
        final ContactAPISdk5 api = new ContactAPISdk5(getContentResolver());
        final Cursor cur = getContentResolver().query(data.getData(), null, null, null, null);
        final ContactList contactList = api.getContactList(cur);
        // The cursor is closed as soon as the contact list is built, before any view work.
        cur.close();
        final Contact contact = contactList.getFirstContact();
        if (contact != null) {
            final ArrayList<Phone> userPhones = contact.getPhone();
            if (userPhones != null && userPhones.size() > 0) {    
                final EditText phoneEdit = (EditText) findViewById(R.id.phone_field);
                if (userPhones.size()==1) {
                    phoneEdit.setText(userPhones.get(0).getNumber());
                } else {
                    ArrayList<Phone> mobilePhones = new ArrayList<Phone>();
                    for (Phone phone : userPhones) {
                        // The phone type must be a numeric string, because Integer.parseInt throws
                        // NumberFormatException otherwise.
                        final int type = Integer.parseInt(phone.getType());
                        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                            mobilePhones.add(phone);
                        }
                    }
                    if (mobilePhones.size() == 1) {
                        phoneEdit.setText(mobilePhones.get(0).getNumber());
                    } else {
                        final ArrayList<Phone> phonesToSelect = mobilePhones.size() > 1 ? mobilePhones : userPhones; 
                        // show dialog for the phone selection
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(R.string.select_phone_number);
                        
                        // Numbers are copied into an array so the click handler can map the chosen
                        // index straight back to a number.
                        final String[] phones = new String[phonesToSelect.size()];
                        for (int i=0; i < phones.length; i++) {
                            phones[i] = phonesToSelect.get(i).getNumber();
                        }
                        builder.setItems(phones, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                phoneEdit.setText(phones[item]);
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * A null result or a null payload counts as failure; otherwise the JSON status decides the
     * outcome.
     */
    @Override
    protected void httpTaskCompletedOk(HttpTask httpTask) {
        Log.d(LOGTAG, "Finished.");
        final HttpResult httpResult = httpTask.getResult();
        if (httpResult != null) {
            final JSONObject json = (JSONObject) httpResult.getPayload();
            if (json == null) {
                showErrorToast(getString(R.string.send_artifact_failed));
            } else {
                String status = json.getString("status");
                Log.d(LOGTAG, "transfer reward status=" + status);
                handleTransferResponse(status, json);
            }                
        } else { 
            Log.e(LOGTAG, "security_answers httpResult == null");
            showErrorToast(getString(R.string.send_artifact_failed));
        }
    }
    
    @Override
    protected void httpTaskFailed(HttpTask httpTask) {
        showErrorToast(getString(R.string.send_artifact_failed));
    }

    /**
     * On ok, a transfer deletes the card from CardManager before finishing with
     * RESULT_TRANSFERED_AND_DELETED, and a share finishes with RESULT_OK. Any other status stores
     * and shows the server's error text, except prompt_for_email, which replaces that text with a
     * local hint to use another method.
     */
    private void handleTransferResponse(final String status, final JSONObject json) {
        if ("ok".equals(status)) {
            Log.d(LOGTAG, "Artifact sent successfully");
            showConfirmationToast(getString(R.string.send_artifact_ok));
            if (isTransfer()) {
                CardManager.getInstance().deleteCard(card);
                finish(RESULT_TRANSFERED_AND_DELETED);
            } else {
                finish(RESULT_OK);
            }
        } else {
            showErrorToast(getString(R.string.send_artifact_failed_errors));
            error = json.getString("error");
            Log.d(LOGTAG, "status=" + status + " error=" + error);
            if ("prompt_for_email".equals(status)) {
                error = getString(R.string.dialog_share_use_another_method);
            }
            showError();
        }
    }

    @Override
    public void onBackPressed() {
        // A distinct result code lets the caller tell a back press apart from a completed send.
        setResult(AppConstants.ACTIVITY_RESULT_BACK);
        finish();
    }
    
    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int button) {
        // Only the positive button of the country dialog changes anything; a null selection keeps
        // the previous country.
        if (dialog.getDialogId() == countryCodesDialog.getDialogId() && button == DialogInterface.BUTTON_POSITIVE) {
            final CountryCodeItem selectedCountry = countryCodesDialog.getSelectedCountry();
            if (selectedCountry != null) {
                country = selectedCountry;
                final TextView countryDropDown = (TextView) findViewById(R.id.country);
                // A country with an empty name is still stored, but the field shows the select
                // prompt instead of the name.
                if (StringUtils.hasLength(selectedCountry.country)) {
                    countryDropDown.setText(selectedCountry.country);
                } else {
                    countryDropDown.setText(R.string.dialog_registration_select_country); 
                }
            }
        }
        
    }
}
