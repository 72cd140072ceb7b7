/*
 * Fetches the allowed values for one form field with a GET to a path relative to the host, then
 * parses an OK response into name-value pairs. Callers read those pairs through getEnumValues once
 * the task has run. The field name and prompt are only carried along for the caller.
 */
package com.synovan.walgo.http;

import android.util.Log;

import com.synovan.walgo.Config;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.utils.CMTHostUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.me.JSONObject;

public class WSEnumTask extends HttpTask {
    public static final String TYPE_WSENUM_TASK = "WSEnumTask";
    private final static String LOGTAG = TYPE_WSENUM_TASK;
    private String _fieldName;
    private String _prompt;
    private List<NameValuePair> _enumValues;

    public WSEnumTask(WalletApplication application, String fieldName, String prompt, String relativeUrl) {
        super(application.getHttpClient(), TYPE_WSENUM_TASK, Config.instance().getHostUrl() + relativeUrl, null, false, "GET");
        _fieldName = fieldName;
        _prompt = prompt;
    }

    public String getFieldName() {
        return _fieldName;
    }

    public String getPrompt() {
        return _prompt;
    }

    public List<NameValuePair> getEnumValues() {
        return _enumValues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            invokeHttp();
            processResult();
        } catch (Exception e) {
            Log.e(LOGTAG, "WSEnum failed with exception", e);
        }
        return null;
    }

    protected void processResult() throws Exception {
        Log.d(LOGTAG, "processResult");
        HttpResult httpResult = super.getResult();
        // A missing or non-OK result leaves the values null, and so does an exception caught in
        // doInBackground, so callers must check for null.
        if (httpResult != null) {
            if (httpResult.isServerReturnedOk()) {
                final JSONObject payload = (JSONObject) httpResult.getPayload();
                _enumValues = CMTHostUtils.parseDemographicEnumValues(payload);
            }
        }
    }
}
