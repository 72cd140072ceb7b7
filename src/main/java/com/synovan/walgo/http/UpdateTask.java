/*
 * Sends an update of an existing registration to the phone's update URL. It reuses the
 * registration request built by RegisterUpdateTask, adding the current session token to the list
 * before the inherited parameters.
 */
package com.synovan.walgo.http;

import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.Config;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.WalletApplication;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateTask extends RegisterUpdateTask {
    public static final String TYPE_UPDATE_TASK = "UpdateTask";
    private static String LOGTAG = TYPE_UPDATE_TASK;

    /**
     * Passes null as the second argument along with its own task type; the password goes on to the
     * inherited registration logic.
     */
    public UpdateTask(WalletApplication walletApplication, String userPassword) {
        super(walletApplication, null, TYPE_UPDATE_TASK, userPassword);
    }

    @Override
    protected String getRegistrationRequestUrl() {
        return Config.instance().getHostUrl() + "/phones/" +
                ApplicationSettings.getInstance().getPhoneNumber().getNumber() +
                "/update/";
    }

    @Override
    protected void prepareRegistration(List<NameValuePair> params) {
        String token = SessionManager.getInstance().getCommunicationToken();
        params.add(new BasicNameValuePair("token", token));
        super.prepareRegistration(params);
    }
}
