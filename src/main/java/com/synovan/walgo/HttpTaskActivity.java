/*
 * Starts HTTP tasks on the application's shared client and sorts each completion into a success or
 * a failure callback. taskCompleted counts a null result, or a result whose server reply was not
 * OK, as a failure. The default success shows a confirmation toast. The default failure shows an
 * error toast and, for a 401 reply with a JSON payload, asks the main activity to call support
 * when error_code is "call_support" and to resync the token otherwise. Subclasses override the two
 * callbacks.
 */
package com.synovan.walgo;

import android.util.Log;

import com.synovan.walgo.http.HttpResult;
import com.synovan.walgo.http.HttpTask;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.me.JSONObject;

public class HttpTaskActivity extends TaskActivity{
    @SuppressWarnings("unused")
	private static final String LOGTAG = "HttpTaskActivity";
    
    protected void startHttpTask(String url, List<NameValuePair>param) {
        startTask(new HttpTask(getWalletApplication().getHttpClient(), url, param));
    }	
    
    protected void startMultiPartHttpTask(String url, List<NameValuePair>param) {
        startTask(new HttpTask(getWalletApplication().getHttpClient(), "HttpTask", url, param, true));
    }    
    
    @Override
    protected void taskCompleted(Task t){
    	super.taskCompleted(t);
        // The cast expects every finished task to be an HttpTask, as both start methods above
        // create.
        HttpTask task = (HttpTask) t;
        HttpResult result = task.getResult();
        if(result == null ){
            this.httpTaskFailed(task);
        } else {
            if(result.isServerReturnedOk()){
                this.httpTaskCompletedOk(task);
            }
            else {
                this.httpTaskFailed(task);
            }
        }
    }
   
    
    protected void httpTaskCompletedOk(HttpTask t){
    	showConfirmationToast(R.string.communication_ok);
    }
    
    protected void httpTaskFailed(HttpTask t){
        HttpResult result = t.getResult();
        showErrorToast(getString(R.string.communication_error));
        if(result == null){
           Log.e("LOGTAG", "result == 0");
        }
        else{
            // Other response codes are only logged, and a 401 without a payload is only logged
            // too, so neither support nor token resync runs for them.
            if(result.getResponseCode() == 401){
                JSONObject payload = (JSONObject) result.getPayload();
                if(payload == null){
                	Log.e("LOGTAG", "unothorized. result == 0");
                }
                else{
                    if( "call_support".equals(payload.getString("error_code")) == true ){
                        callSupport();
                    }
                    else{
                        handleTokenError();
                    }
                }
            }
            else{
            	Log.e("HttpTaskActivity", "http response code="+result.getResponseCode());
            }
        }
    }
    
    private void handleTokenError() {
        WalletMain main = WalletMain.getMainActivity();
        main.tokenResync();     
    }
    private void callSupport() {
    	WalletMain main = WalletMain.getMainActivity();
    	main.callSupport();
    }
    
}
