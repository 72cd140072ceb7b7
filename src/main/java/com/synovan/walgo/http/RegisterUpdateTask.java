/*
 * Shared base for requests that register or update the device with the host. doInBackground sends
 * the request through the base class with the stored password, then processResult maps the HTTP
 * reply to one of the RESULT_ codes. Where the reply provides them, it also keeps a captcha id and
 * image or a count of remaining password attempts. prepareRegistration builds the common form
 * parameters describing the device, push id, locale, app version, EULA acceptance date and
 * demographic data. Subclasses add their own parameters and extend the success handling, and
 * callers read the outcome through the getters.
 */
package com.synovan.walgo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.Config;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.DemographicProfile;
import com.synovan.walgo.domain.SyncResponseSettings;
import com.synovan.walgo.utils.CMTHostUtils;
import com.synovan.walgo.utils.DateUtils;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONObject;

public abstract class RegisterUpdateTask extends HttpTask {
    /**
     * Result codes read through getResultCode. resultCode starts as RESULT_FAILED, so a task that
     * ends without a recognised reply reports failure.
     */
    public static final int RESULT_OK = -1;
    public static final int RESULT_FAILED = 0;
    public static final int RESULT_CAPTCHA_REQUIRED = 2;
    public static final int RESULT_PERMANENT_HOST_LOCKOUT = 4;

    public static final int RESULT_REGISTRATION_WRONG_PASSWORD = 5;
    public static final int RESULT_UNAUTHORIZED = 6;
    public static final int RESULT_CALL_SUPPORT = 7;
    public static final int RESULT_INVALID_PHONE_NUMBER = 8;
    public static final int RESULT_INVALID_DEMOGRAPHIC_INFO = 9;
    public static final int RESULT_INVITATION_ONLY = 10;

    private int resultCode = RESULT_FAILED;
    private static final String LOGTAG = "RegisterUpdateTask";
    protected WalletApplication walletApplication;
    private String password;
    private long responseCaptchaId;
    private Bitmap responseCaptchaImage;
    /**
     * Stays -1 unless an invalid_password reply carries a parsable attempts_left value.
     */
    private int attemptsLeft = -1;

    public RegisterUpdateTask(WalletApplication wwApp, String url, String type, String password) {
        super(wwApp.getHttpClient(), type, url, null);
        this.walletApplication = wwApp;
        this.password = password;
    }

    protected Void doInBackground(Void... p) {
        try {
            // Any exception from sending or from handling the reply ends in the catch below, which
            // sets RESULT_FAILED.
            super.sendRegistrationRequest(walletApplication, password);
            processResult();
        } catch (Exception e) {
            Log.e(LOGTAG, "Failed to register/update", e);
            resultCode = RESULT_FAILED;
        }
        return null;
    }

    /**
     * Applies the settings parsed from the success payload to the session, then sets RESULT_OK.
     * RegisterTask calls this after its own handling.
     */
    protected void processSuccessRegistrationResponse(JSONObject json) throws Exception {
        SyncResponseSettings settings = CMTHostUtils.parseSettings(json);
        SessionManager.getInstance().processNewSettings(settings);
        resultCode = RESULT_OK;
    }

    protected void processResult() throws Exception {
        Log.d(LOGTAG, "processResult");
        HttpResult httpResult = super.getResult();
        if (httpResult != null) {
            // OK replies go to the success handler, and 401 and 422 replies are mapped by their
            // error_code. Any other status, or a null result, gives RESULT_FAILED.
            if (httpResult.isServerReturnedOk()) {
                JSONObject json = (JSONObject) httpResult.getPayload();
                processSuccessRegistrationResponse(json);
            } else if (httpResult.getResponseCode() == HttpStatus.SC_UNAUTHORIZED) {
                JSONObject json = (JSONObject) httpResult.getPayload();
                String errorCode = json.getString("error_code");

                // Both a first captcha demand and a wrong answer yield a new captcha. The id
                // defaults to -1 when absent, and the base64 image is decoded into a bitmap.
                if ("captcha_required".equals(errorCode) || "wrong_captcha_answer".equals(errorCode)) {
                    resultCode = RESULT_CAPTCHA_REQUIRED;
                    JSONObject jsCaptcha = json.getJSONObject("captcha");
                    responseCaptchaId = jsCaptcha.getLongOpt("id", -1);
                    String base64img = jsCaptcha.getString("image");
                    responseCaptchaImage = ImageUtils.base64ToBitmap(base64img);
                } else if ("invalid_password_lockout".equals(errorCode)) {
                    resultCode = RESULT_PERMANENT_HOST_LOCKOUT;
                } else if ("invalid_password".equals(errorCode)) {
                    resultCode = RESULT_REGISTRATION_WRONG_PASSWORD;
                    // attempts_left arrives as text, e.g. "3" gives 3. Unparsable text is logged
                    // and leaves attemptsLeft at -1.
                    String sAttemptsLeft = json.getString("attempts_left");
                    if (sAttemptsLeft != null) {
                        try {
                            attemptsLeft = Integer.parseInt(sAttemptsLeft);
                        } catch (Exception e) {
                            Log.d(LOGTAG, "Failed to parse attempts left. attempts_left=" + sAttemptsLeft);
                        }
                        Log.d(LOGTAG, "reg status=invalid_password, attepmpts_left=" + attemptsLeft);
                    }
                } else {
                    // Any other 401 error code.
                    resultCode = RESULT_UNAUTHORIZED;
                }
            } else if (httpResult.getResponseCode() == HttpStatus.SC_UNPROCESSABLE_ENTITY) {
                JSONObject json = (JSONObject) httpResult.getPayload();
                String errorCode = json.getString("error_code");
                // A blank password is reported with the same code as a wrong one, but attemptsLeft
                // is not set here.
                if ("password_blank".equals(errorCode)) {
                    resultCode = RESULT_REGISTRATION_WRONG_PASSWORD;
                } else if ("call_support".equals(errorCode)) {
                    resultCode = RESULT_CALL_SUPPORT;
                } else if ("invalid_phone_number_format".equals(errorCode)) {
                    resultCode = RESULT_INVALID_PHONE_NUMBER;
                } else if ("by_invitation_only".equals(errorCode)) {
                    resultCode = RESULT_INVITATION_ONLY;
                } else if ("unprocessable_entity".equals(errorCode)) {
                    /*
                     * validation error; the settings sent back with it are applied
                     */
                    resultCode = RESULT_INVALID_DEMOGRAPHIC_INFO;
                    SyncResponseSettings settings = CMTHostUtils.parseSettings(json);
                    SessionManager.getInstance().processNewSettings(settings);
                } else {
                    /*
                     * unknown error code
                     */
                    resultCode = RESULT_FAILED;
                }

            } else {
                Log.e(LOGTAG, "Unexpected response code=" + httpResult.getResponseCode());
                resultCode = RESULT_FAILED;
            }
        } else {
            resultCode = RESULT_FAILED;
            Log.e(LOGTAG, "Error ...httpResult=null");
        }
    }

    /**
     * Fills the parameters shared by every registration. The phone is sent when known. Without it,
     * the request continues only if the config allows ID generation or external authentication;
     * otherwise a WalletRuntimeException is thrown before any other parameter is added.
     */
    protected void prepareRegistration(List<NameValuePair> params) {
        String devicePhone = ApplicationSettings.getInstance().getPhoneNumber().getNumber();
        if (StringUtils.hasLength(devicePhone)) {
            params.add(new BasicNameValuePair("phone", devicePhone));
        } else if (!Config.instance().isAllowIDGeneration() && !Config.instance().isExternalAuth()) {
            throw new WalletRuntimeException("Unknown device phone");
        }

        if (password != null) {
            params.add(new BasicNameValuePair("pwd", password));
        }

        String pushId = C2DMessaging.getRegistrationId(walletApplication);
        String deviceMake = "Android";
        // A push id with the bb- prefix loses those three characters and changes the reported
        // make, e.g. "bb-abc" is sent as "abc" with make BlackBerry. A null push id is sent as is,
        // with make Android.
        if (pushId != null && pushId.startsWith("bb-")) {
            pushId = pushId.substring(3);
            deviceMake = "BlackBerry";
        }
        params.add(new BasicNameValuePair("device_make", deviceMake));
        params.add(new BasicNameValuePair("device_model", android.os.Build.MODEL));
        params.add(new BasicNameValuePair("device_os", android.os.Build.VERSION.RELEASE));
        TelephonyManager telMgr = (TelephonyManager) walletApplication.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id from TelephonyManager is sent as unit_id.
        params.add(new BasicNameValuePair("unit_id", telMgr.getDeviceId()));
        params.add(new BasicNameValuePair("push_id", pushId));
        params.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));
        // Has the shape brand=X,sdk=Y,build=Z, filled from the Build fields.
        params.add(new BasicNameValuePair("device_info", "brand=" + android.os.Build.BRAND + ",sdk="
                + android.os.Build.VERSION.SDK + ",build=" + android.os.Build.DISPLAY));
        params.add(new BasicNameValuePair("wallet_ver", walletApplication.getAppVersion()));
        // demo_mode is sent only when demo mode is on; it is never sent as false.
        if (Config.instance().isDemoMode()) {
            params.add(new BasicNameValuePair("demo_mode", "true"));
        }

        // Setting eulaAcceptedDate to correct format from Date to String
        Date eulaAcceptedAt = ApplicationSettings.getInstance().getEulaAcceptedDate();
        if (eulaAcceptedAt != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(eulaAcceptedAt);
            // Formatted with DateUtils as an HTTP date string; the parameter is left out when no
            // acceptance date is stored.
            String date = DateUtils.dateToHttpDateString(eulaAcceptedAt);
            params.add(new BasicNameValuePair("eula_accepted_at", date));
        }

        // Demographic fields are sent here only when the session's demographic profile url is null
        // or empty; when a url is set, they are not added.
        if (SessionManager.getInstance().getDemographicProfileUrl() == null
                || SessionManager.getInstance().getDemographicProfileUrl().length() == 0) {
            DemographicProfile demographicProfile = SessionManager.getInstance().getDemographicProfile();
            if (demographicProfile != null) {
                CMTHostUtils.appendDemographicProfileFields(demographicProfile.getFields(), params);
            }
        }
    }

    public String getPassword() {
        return password;
    }

    public int getResultCode() {
        return resultCode;
    }

    public long getResponseCaptchaId() {
        return responseCaptchaId;
    }

    public Bitmap getResponseCaptchaImage() {
        return responseCaptchaImage;
    }

    /**
     * -1 when the server gave no usable count.
     */
    public int getAttemptsLeft() {
        return attemptsLeft;
    }
}
