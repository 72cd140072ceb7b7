/*
 * Collects a request for a card the user cannot find in the catalog: company, card name, comment,
 * optional front and back photos and a barcode type, then posts it to the server. Button clicks go
 * through one shared listener; photos return in onActivityResult through a bitmap the application
 * holds briefly, and a scan replaces barcodeType with the scanned format. submitRequest sends the
 * text fields, the session token and Base64 images to a per-phone card_request URL, and
 * httpTaskCompletedOk shows a completion dialog whose closing finishes with RESULT_OK. Images and
 * barcode state survive recreation through the bundle or the retained instance.
 */
package com.synovan.walgo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.client.android.CaptureActivity;
import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;
import com.synovan.walgo.ui.dialog.BarcodeTypeDialog;
import com.synovan.walgo.ui.dialog.Dialogs;
import com.synovan.walgo.ui.dialog.GenericOkDialog;
import com.synovan.walgo.ui.dialog.ManagedActivityDialog;
import com.synovan.walgo.utils.Base64;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class OtherCardRequestForm extends HttpTaskActivity {
    /**
     * Sent as the scancode type when the user says the card has a barcode but no scan replaces it.
     */
    private static final String DEFAULT_BARCODE_TYPE = "Yes";

    private static final String LOGTAG = "OtherCardRequestForm";
    private boolean hasBarcode;
    /**
     * Sent as request[scancode_type]; "No" until the user picks yes, then the default, then the
     * scanned format if a scan succeeds.
     */
    private String barcodeType = "No";
    private Bitmap frontImage;
    private Bitmap backImage;

    @Override
    protected void registerDialogs() {
        registerDialog(new BarcodeTypeDialog(this));
        registerDialog(new GenericOkDialog(this, Dialogs.DIALOG_ID_OTHER_CARD_REQUEST_COMPLETED, R.string.other_card_title, R.string.other_card_request_completed));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is restored before the layout is built so that any kept photos can be shown in
        // their image views below.
        restoreState(savedInstanceState);
        setContentView(R.layout.other_card_form);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.yes).setOnClickListener(onClickListener);
        findViewById(R.id.no).setOnClickListener(onClickListener);

        if(frontImage != null) {
            ImageView image = (ImageView) findViewById(R.id.imageFront);
            image.setImageBitmap(frontImage);
        }
        if(backImage != null) {
            ImageView image = (ImageView) findViewById(R.id.imageBack);
            image.setImageBitmap(backImage);
        }

        findViewById(R.id.cameraFront).setOnClickListener(onClickListener);
        findViewById(R.id.cameraBack).setOnClickListener(onClickListener);
        findViewById(R.id.addCardBtn).setOnClickListener(onClickListener);
        findViewById(R.id.cancelBtn).setOnClickListener(onClickListener);
        findViewById(R.id.helpBtn).setOnClickListener(onClickListener);
    }

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
            case R.id.no:
                OtherCardRequestForm.this.hasBarcode = false;
                barcodeType = "No";
                break;
            case R.id.yes:
                OtherCardRequestForm.this.hasBarcode = true;
                barcodeType = DEFAULT_BARCODE_TYPE;
                // The positive button of this dialog starts the scanner from dialogFinished; other
                // answers keep the default barcode type.
                showDialog(Dialogs.DIALOG_ID_BARCODE_TYPE_SELECTION);
                break;
            case R.id.cameraFront:
                // Two request codes tell the front and back photo results apart in
                // onActivityResult.
                startActivityForResult(new Intent(OtherCardRequestForm.this, CameraActivity.class), AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT);
                break;
            case R.id.cameraBack:
                startActivityForResult(new Intent(OtherCardRequestForm.this, CameraActivity.class), AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT2);
                break;
            case R.id.addCardBtn:
                if(validate()) {
                    submitRequest();
                }
                break;
            case R.id.cancelBtn:
                finish();
                break;
            }
        }
    };

    private boolean validate() {
        EditText cardName = (EditText) findViewById(R.id.cardName);
        EditText company = (EditText) findViewById(R.id.company);
        EditText comment = (EditText) findViewById(R.id.comment);
        boolean result = true;
        // The request is refused only when all three text fields are empty and no photo was taken;
        // any one of them is enough.
        if(StringUtils.isEmpty(cardName.getText().toString()) && StringUtils.isEmpty(company.getText().toString()) && StringUtils.isEmpty(comment.getText().toString())
                && frontImage == null && backImage == null) {
            showErrorToast(getString(R.string.other_card_validation_error_empty_fields));
            result = false;
        }
        return result;
    }

    /*
     * Method is invoked from *ManagedActivityDialog* when the resulting dialog is finished and closed.
     */
    @Override
    public void dialogFinished(ManagedActivityDialog dialog, int which) {
        if(dialog.getDialogId() == Dialogs.DIALOG_ID_BARCODE_TYPE_SELECTION){
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intentScan = new Intent(this, CaptureActivity.class);
                startActivityForResult(intentScan, AppConstants.ACTIVITY_ID_SCAN);
            }
        } else if(dialog.getDialogId() == Dialogs.DIALOG_ID_OTHER_CARD_REQUEST_COMPLETED) {
            // Closing the completion dialog ends the form with RESULT_OK for the caller.
            finish(RESULT_OK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOGTAG, "onActivityResult(): " + "requestCode=" + requestCode + ", resultCode=" + resultCode + ",  data=" + data);
        switch (requestCode) {
        case AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT:
            if(resultCode == RESULT_OK){
                // The camera hands back the photo through the application's temporary bitmap,
                // which is cleared right after so it cannot be picked up again for the other side.
                this.frontImage = ((WalletApplication) OtherCardRequestForm.this.getApplication()).getTmpBitmap();
                ((WalletApplication) OtherCardRequestForm.this.getApplication()).setTmpBitmap(null);
                ImageView image = (ImageView) findViewById(R.id.imageFront);
                image.setImageBitmap(frontImage);
            }
            break;
        case AppConstants.ACTIVITY_ID_TAKE_VIDEO_SNAPSHOT2:
            if(resultCode == RESULT_OK){
                this.backImage = ((WalletApplication) OtherCardRequestForm.this.getApplication()).getTmpBitmap();
                ((WalletApplication) OtherCardRequestForm.this.getApplication()).setTmpBitmap(null);
                ImageView image = (ImageView) findViewById(R.id.imageBack);
                image.setImageBitmap(backImage);
            }
            break;
        case AppConstants.ACTIVITY_ID_SCAN:
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("SCAN_RESULT");
                String format = data.getStringExtra("SCAN_RESULT_FORMAT");
                Log.d(LOGTAG, "SCAN_RESULT_FORMAT=" + format + ", SCAN_RESULT=" + contents);
                // Only the format of the scanned code is kept, replacing the default; the scanned
                // content is just logged. A cancelled scan leaves barcodeType unchanged.
                this.barcodeType = format;
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(LOGTAG, "Scan canceled");
            }
            break;
        }
    }

    private void submitRequest() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", SessionManager.getInstance().getCommunicationToken()));
        params.add(new BasicNameValuePair("request[issuer_name]", ((EditText) findViewById(R.id.company)).getText().toString()));
        params.add(new BasicNameValuePair("request[card_name]", ((EditText) findViewById(R.id.cardName)).getText().toString()));
        params.add(new BasicNameValuePair("request[comment]", ((EditText) findViewById(R.id.comment)).getText().toString()));

        // if has scancode, then pass scancode type, front or back image
        if(StringUtils.hasLength(this.barcodeType)) params.add(new BasicNameValuePair("request[scancode_type]", this.barcodeType));

        if(this.frontImage != null) {
            // Each photo is turned into bytes and Base64 text for a form parameter; the logged
            // size is the length of the encoded string.
            String base64image = Base64.encode(ImageUtils.bitmap2byteArray(this.frontImage));
            Log.d(LOGTAG, "base64 encoded image size (bytes)=" + base64image.length());
            params.add(new BasicNameValuePair("request[front_view]", base64image));
        }

        if(this.backImage != null) {
            String base64image = Base64.encode(ImageUtils.bitmap2byteArray(this.backImage));
            Log.d(LOGTAG, "base64 encoded image size (bytes)=" + base64image.length());
            params.add(new BasicNameValuePair("request[back_view]", base64image));
        }

        // The reply arrives in httpTaskCompletedOk once the inherited HTTP task finishes.
        super.startHttpTask(getUrl(), params);
    }

    @Override
    protected void httpTaskCompletedOk(HttpTask httpTask) {
        HttpResult httpResult = httpTask.getResult();
        JSONObject jsResult = (JSONObject) httpResult.getPayload();
        // A missing JSON payload is shown as a communication error, the same as a failed status.
        if (jsResult == null) {
            showErrorToast(getString(R.string.communication_error));
        } else {
            Object status = jsResult.get("status");
            // Any other status, with or without field errors, is shown as a general communication
            // error, not per field.
            if ("ok".equals(status)) {
                showDialog(Dialogs.DIALOG_ID_OTHER_CARD_REQUEST_COMPLETED);
            } else {
                JSONArray jsCardDataErrors = jsResult.getJSONArray("request_data_errors");
                if (jsCardDataErrors != null) {
                    Log.i(LOGTAG, "Card Request: validation errors. " + jsCardDataErrors);
                }
                showErrorToast(getString(R.string.communication_error));
            }
        }
    }

    private String getUrl() {
        // Built as the host URL, then "/phones/", the user's phone number and "/card_request".
        return Config.instance().getHostUrl() + "/phones/" + ApplicationSettings.getInstance().getPhoneNumber().getNumber() + "/card_request";
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Log.d(LOGTAG, "onRetainNonConfigurationInstance()");
        // Returns the activity itself so that restoreState in the next instance can copy its
        // fields when no bundle is available.
        return this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(LOGTAG, "onSaveInstanceState()");
        outState.putBoolean("hasBarcode", this.hasBarcode);
        // Bitmaps are stored as parcelables so the photos come back after recreation.
        outState.putParcelable("frontImage", this.frontImage);
        outState.putParcelable("backImage", this.backImage);
        outState.putString("barcodeType", barcodeType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs restoreState a second time after onCreate, reading the same bundle, so the fields
        // end with the same values.
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        Log.d(LOGTAG, "restoreState()");
        // The bundle takes priority; the retained instance is consulted only when there is no
        // bundle.
        if(savedInstanceState != null) {
            this.hasBarcode = savedInstanceState.getBoolean("hasBarcode", false);
            this.frontImage = (Bitmap) savedInstanceState.getParcelable("frontImage");
            this.backImage = (Bitmap) savedInstanceState.getParcelable("backImage");
            this.barcodeType = savedInstanceState.getString("barcodeType");
        } else {
            OtherCardRequestForm instance = (OtherCardRequestForm) getLastNonConfigurationInstance();
            if(instance != null) {
                this.hasBarcode = instance.hasBarcode;
                this.frontImage = instance.frontImage;
                this.backImage = instance.backImage;
                this.barcodeType = instance.barcodeType;
            }
        }
    }
}
