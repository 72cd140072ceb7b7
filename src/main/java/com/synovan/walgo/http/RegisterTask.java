/*
 * Registration request that adds an optional captcha answer to the shared registration parameters.
 * On success it stores extra settings from the reply before the shared settings handling marks the
 * result OK.
 */
package com.synovan.walgo.http;

import android.util.Log;

import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.WalletApplication;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONObject;

public class RegisterTask extends RegisterUpdateTask {
    private static String LOGTAG = "RegisterTask";
    public static final String TYPE_REGISTER_TASK = "RegisterTask";
    /**
     * When this is null, no captcha parameters are sent.
     */
    String captchaAnswer;
    long captchaId;

    public RegisterTask(WalletApplication wwApp, long captchaId, String captchaAnswer, String password) {
        super(wwApp, null, TYPE_REGISTER_TASK, password);
        this.captchaAnswer = captchaAnswer;
        this.captchaId = captchaId;
    }

    @Override
    protected void prepareRegistration(List<NameValuePair> params) {
        // The captcha id and answer are added together, ahead of the common parameters; the id is
        // sent as decimal text.
        if (captchaAnswer != null) {
            params.add(new BasicNameValuePair("captcha_id", Long.toString(captchaId)));
            params.add(new BasicNameValuePair("captcha_answer", captchaAnswer));
        }

        super.prepareRegistration(params);
    }

    @Override
    protected void processSuccessRegistrationResponse(JSONObject json) throws Exception {
        // process extra information
        boolean isNoSecurityAnswers = false;
        // The flag becomes true whenever a non-null security_questions object comes back, and it
        // is saved either way.
        JSONObject securityQuestions = json.getJSONObject("security_questions");
        if (securityQuestions != null) {
            isNoSecurityAnswers = true;
        }

        Log.d(LOGTAG, "isNoSecurityAnswers=" + isNoSecurityAnswers);
        ApplicationSettings.getInstance().setNoSecurityAnswers(isNoSecurityAnswers);

        // Stored as returned, with no emptiness check, unlike the two urls below.
        String trustedDomainList = json.getString("trusted_domain_list");

        ApplicationSettings.getInstance().setTrustedDomainList(trustedDomainList);
        String registrationUrl = json.getString("registration_url");
        // The registration and unlock urls replace the stored ones only when non-empty, so an
        // empty value keeps the previous setting.
        if (registrationUrl != null && registrationUrl.length() > 0) {
            ApplicationSettings.getInstance().setRegistrationUrl(registrationUrl);
        }

        String authUrl = json.getString("auth_url");
        if (authUrl != null && authUrl.length() > 0) {
            ApplicationSettings.getInstance().setUnlockUrl(authUrl);
        }

        // Called last, so the shared settings are processed and RESULT_OK is set only after the
        // fields above were saved.
        super.processSuccessRegistrationResponse(json);
    }
}
