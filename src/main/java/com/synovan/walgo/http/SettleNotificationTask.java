/*
 * Tells the host that a notification was settled and, when the host answers OK, triggers a wallet
 * sync. The URL is fixed at construction from the configured host and the device phone number.
 * doInBackground builds the form parameters, sends them and checks the result, then always removes
 * the task from the task manager.
 */
package com.synovan.walgo.http;

import android.util.Log;

import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.Config;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.WalletApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SettleNotificationTask extends HttpTask {
    public static final String TYPE_SETTLE_NOTIFICATION_TASK = "SettleNotificationTask";
    private static final String LOGTAG = "SettleNotificationTask";
    private WalletApplication walletApplication;

    private double paidAmount;
    private String transactionId;
    private String lastFourDigits;
    private String fundsSourceType;
    private String settlementDateString;
    private String notificationId;

    /**
     * The host URL followed by /phones/<number>/settle_notification/, with a trailing slash; it is
     * read once, in the constructor.
     */
    private static String getSettleNotificationUrl() {
        return Config.instance().getHostUrl() + "/phones/"
                + ApplicationSettings.getInstance().getPhoneNumber().getNumber() + "/settle_notification/";
    }

    public SettleNotificationTask(WalletApplication wwApp, String notificationId, String transactionId,
            String fundsSourceType, String lastFourDigits, String settlementDateString, double paidAmount) {
        super(wwApp.getHttpClient(), TYPE_SETTLE_NOTIFICATION_TASK, getSettleNotificationUrl(), null);
        this.walletApplication = wwApp;
        this.paidAmount = paidAmount;
        this.notificationId = notificationId;
        this.transactionId = transactionId;
        this.fundsSourceType = fundsSourceType;
        this.lastFourDigits = lastFourDigits;
        this.settlementDateString = settlementDateString;
    }

    /**
     * Exceptions from any step are logged and swallowed, and the finally block still unregisters
     * the task.
     */
    protected Void doInBackground(Void... p) {
        try {
            prepareSettleNotification();
            invokeHttp();
            processResult();
        } catch (Exception e) {
            Log.e(LOGTAG, "WSEnum failed with exception", e);
        } finally {
            walletApplication.getTaskManagerService().removeTask(getId());
        }
        return null;
    }

    /**
     * Only an OK reply triggers sync; a null result or any other status is ignored without
     * logging.
     */
    protected void processResult() throws Exception {
        Log.d(LOGTAG, "processResult");
        HttpResult httpResult = super.getResult();
        if (httpResult != null) {
            if (httpResult.isServerReturnedOk()) {
                walletApplication.sync();
            }
        }
    }

    private void prepareSettleNotification() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        // Uses the session's communication token as it stands when the request is built.
        String communicationToken = SessionManager.getInstance().getCommunicationToken();
        params.add(new BasicNameValuePair("token", communicationToken));
        params.add(new BasicNameValuePair("id", notificationId));
        // Formatted by Double.toString, e.g. 12.5 gives "12.5" and 10000000.0 gives "1.0E7".
        params.add(new BasicNameValuePair("fields[paid_amount]", Double.toString(paidAmount)));
        // The settlement details go under fields[...] keys, each sent as the string given to the
        // constructor.
        params.add(new BasicNameValuePair("fields[transaction_id]", transactionId));
        params.add(new BasicNameValuePair("fields[funds_type]", fundsSourceType));
        params.add(new BasicNameValuePair("fields[account_last_4_digits]", lastFourDigits));
        params.add(new BasicNameValuePair("fields[paid_date]", settlementDateString));

        super.setParams(params);
    }
}
