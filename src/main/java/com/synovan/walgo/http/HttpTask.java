/*
 * Runs one HTTP request on a given HttpClient as a cancellable Task. invokeHttp resets state and
 * builds a GET, PUT, url-encoded POST or multipart POST from url, params and requestType.
 * executeRequest then sends it and stores an HttpResult whose payload is image bytes or a parsed
 * JSONObject. Prepared methods are shared with the cancel path under this object's lock, so
 * onCancelled can abort a request in flight. getImage, sendRegistrationRequest and the
 * unauthorized-retry flow reuse the same instance by swapping url and params between invokeHttp
 * calls.
 */
package com.synovan.walgo.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.c2dm.C2DMessaging;
import com.synovan.walgo.ApplicationSettings;
import com.synovan.walgo.Config;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.Task;
import com.synovan.walgo.WalletApplication;
import com.synovan.walgo.domain.SyncResponseSettings;
import com.synovan.walgo.utils.BinaryNameValuePair;
import com.synovan.walgo.utils.CMTHostUtils;
import com.synovan.walgo.utils.DateUtils;
import com.synovan.walgo.utils.InvalidContentException;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.me.JSONObject;
import org.json.me.JSONTokener;

public class HttpTask extends Task {

    public static final String TYPE_HTTP_GENERIC = "HttpTask";

    private static final String LOGTAG = "HttpTask";
    /**
     * Two minutes in milliseconds, applied both as the connect timeout and as the socket read
     * timeout of every method built here.
     */
    private static final int CONNECTION_TIMEOUT = 120000;

    private final HttpClient httpClient;

    /**
     * Each prepare method stores its method in one of these fields under the lock on this object.
     * stopHttpRequest holds the same lock when it aborts them.
     */
    private HttpPost post;
    private HttpGet get;
    private HttpPut put;
    
    private String url;
    private List<NameValuePair> params;
    private HttpResult result;
    /**
     * contentLength, bytesRead and lastReportedLength drive progress reports; reset zeroes all
     * three before each request.
     */
    private long contentLength;
    private long bytesRead;
    private long lastReportedLength;
    private boolean multipart;
    /**
     * Compared without regard to case against GET and PUT; any other value, including null, makes
     * the request a POST.
     */
    private String requestType;

    /**
     * Main constructor. The shorter constructors default type to TYPE_HTTP_GENERIC, multipart to
     * false and requestType to POST.
     */
    public HttpTask(HttpClient httpClient, String type, String url, List<NameValuePair> params, boolean multipart, String requestType) {
        super(type);
        this.post = null;
        this.get = null;
        this.put = null;
        this.multipart = false;
        this.url = url;
        this.params = params;
        this.httpClient = httpClient;
        this.multipart = multipart;
        this.requestType = requestType;
    }

    public HttpTask(HttpClient httpClient, String url, List<NameValuePair> params) {
        this(httpClient, TYPE_HTTP_GENERIC, url, params);
    }

    public HttpTask(HttpClient httpClient, String type, String url, List<NameValuePair> params) {
        this(httpClient, type, url, params, false);
    }

    public HttpTask(HttpClient httpClient, String type, String url, List<NameValuePair> params, boolean multipart) {
        this(httpClient, type, url, params, multipart, "POST");
    }

    /**
     * Clears the previous result and progress counters so each invokeHttp starts fresh. A request
     * that fails or is cancelled therefore leaves result null.
     */
    private void reset() {
        this.result = null;
        this.bytesRead = 0;
        this.contentLength = 0;
        this.lastReportedLength = 0;
        this.result = null;
    }

    private String getThreadName() {
        return Thread.currentThread().getName();
    }

    // Lists only the parameter names so that passwords and tokens stay out of the log
    private String paramNames() {
        StringBuilder names = new StringBuilder("[");
        for (NameValuePair pair : this.params) {
            if (names.length() > 1) {
                names.append(", ");
            }
            names.append(pair.getName());
        }
        return names.append(']').toString();
    }

    /**
     * Plain BasicNameValuePair entries become UTF-8 text parts. Every other pair is cast to
     * BinaryNameValuePair and sent as a byte part with its MIME type and its name as the file
     * name. An encoding failure is rethrown unchecked.
     */
    protected void prepareMultipartHttp() {
        Log.d(LOGTAG, "prepare multipart");
        final HttpPost method = new HttpPost(url);
        method.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        method.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

        Log.d(LOGTAG, "connecting..." + this.url);
        Log.d(LOGTAG, paramNames());

        MultipartEntity reqEntity = new MultipartEntity();
        try {
            for (NameValuePair pair : this.params) {
                if (pair instanceof BasicNameValuePair) {
                    reqEntity.addPart(pair.getName(), new StringBody(pair.getValue(), Charset.forName("UTF-8")));
                } else {
                    BinaryNameValuePair bPair = (BinaryNameValuePair) pair;
                    reqEntity.addPart(pair.getName(), new ByteArrayBody(bPair.getData(), bPair.getMimeType(),
                            bPair.getName()));
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, "failed to set entity", e);
            throw new RuntimeException(e);
        }
        method.setEntity(reqEntity);

        // The method is published under the lock so that a concurrent stopHttpRequest sees it and
        // can abort it.
        synchronized (this) {
            this.post = method;
        }

    }

    private void prepareHttpPost() {
        final HttpPost method = new HttpPost(url);
        method.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        method.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

        Log.d(LOGTAG, "connecting..." + this.url);
        Log.d(LOGTAG, paramNames());
        try {

            // Params are sent as an application/x-www-form-urlencoded body in UTF-8.
            method.setEntity(new UrlEncodedFormEntity(this.params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, "failed to set entity", e);
            throw new RuntimeException(e);
        }

        synchronized (this) {
            this.post = method;
        }

    }

    /**
     * A GET carries no body, so params are not sent here; any query must already be part of url.
     */
    private void prepareHttpGet() {
        final HttpGet method = new HttpGet(url);
        method.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        method.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

        Log.d(LOGTAG, "GET connecting..." + this.url);
        
        synchronized (this) {
            this.get = method;
        }
    }

    private void prepareHttpPut() {
        final HttpPut method = new HttpPut(url);
        method.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        method.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

        Log.d(LOGTAG, "connecting..." + this.url);
        Log.d(LOGTAG, paramNames());
        try {

            method.setEntity(new UrlEncodedFormEntity(this.params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            Log.e(LOGTAG, "failed to set entity", e);
            throw new RuntimeException(e);
        }

        synchronized (this) {
            this.put = method;
        }
    }

    /**
     * Always returns null; callers read the outcome afterwards through getResult. If the task is
     * cancelled while the request is being prepared, nothing is sent and result stays null.
     */
    protected Void invokeHttp() {
        reset();

        if (multipart) {
            prepareMultipartHttp();
        } else {
            if(isGetRequest()){
                prepareHttpGet();
            } else if (isPutRequest()) {
                prepareHttpPut();
            } else {
                prepareHttpPost();
            }
        }

        if (!isCancelled()) {

            executeRequest();

        }
        return null;
    }

    private void executeRequest() {
        HttpResponse response = null;
        try {
            // GET and PUT use their own methods; any other request type sends the post field.
            response = this.httpClient.execute((isGetRequest()) ? get : (isPutRequest()) ? put : post);
            // A cancel during execute leaves result null, so callers see no result rather than a
            // partial one.
            if (isCancelled()) {
                return;
            }
            Log.d(LOGTAG, "Response code: " + response.getStatusLine().getStatusCode() + " " + getThreadName());
            Log.d(LOGTAG, "Response status: " + response.getStatusLine());
            int rc = response.getStatusLine().getStatusCode();
            final HttpResult r = new HttpResult(rc);
            final HttpEntity entity = response.getEntity();
            // A body is read only for 200, 401 and 422. For other codes the result carries just
            // the status code, and the body is released in the finally block.
            if (null != entity && (rc == HttpStatus.SC_OK || rc == HttpStatus.SC_UNAUTHORIZED || rc == HttpStatus.SC_UNPROCESSABLE_ENTITY)) {

                String contentType = null;
                if (entity.getContentType() != null) {
                    contentType = entity.getContentType().getValue();
                }
                r.setContentType(contentType);
                // Image content types are kept as raw bytes for getImage; everything else is
                // parsed as JSON. A body that fails to parse gives a null payload while the status
                // code is still kept.
                if (contentType != null && contentType.startsWith("image")) {
                    byte[] data = EntityUtils.toByteArray(entity);
                    r.setPayload(data);
                } else {
                    try {
                        r.setPayload(readJson(entity));
                    } catch (Exception e) {
                        r.setPayload(null);
                    }

                }
                entity.consumeContent();
            }
            this.result = r;

        } catch (Throwable e) {
            // Any failure, runtime errors included, is only logged; result then stays null from
            // reset.
            Log.e(LOGTAG, "Failed to process request", e);
        } finally {
            // Clears post under the lock shared with stopHttpRequest, so a later cancel finds no
            // finished POST to abort. The entity is then consumed to release the connection when
            // the body was skipped.
            synchronized (this) {
                this.post = null;
            }
            try {
                if (response != null && response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (IOException e) {
                // the managed entity releases its connection even then
            }
            Log.d(LOGTAG, "Http Request Finished! " + getThreadName());
        }
    }

    @Override
    protected Void doInBackground(Void... p) {
        // The request and its result are both produced here through invokeHttp.
        return invokeHttp();
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    /**
     * Reports only after at least 1024 new units and a gain of at least 3 percent. With
     * contentLength 100000 and nothing reported yet, bytesRead 2000 gives 2 percent and no report.
     * At 3000 it gives 3 percent, so 3 is published and lastReportedLength becomes 3000. Counts
     * below 1, such as -1 at end of stream, are ignored. Only bodies read through readJson set
     * contentLength, so other reads report nothing.
     */
    private void addProgress(long i) {
        if (i < 1)
            return;

        bytesRead += i;
        if (contentLength == 0 || bytesRead - lastReportedLength < 1024) {
            return;
        }

        int lastReportedPercentage = (int) (lastReportedLength * 100 / contentLength);
        int currentPercentage = (int) (bytesRead * 100 / contentLength);
        if (currentPercentage - lastReportedPercentage >= 3) {
            this.lastReportedLength = bytesRead;
            publishProgress(currentPercentage);
        }
    }

    /**
     * Wraps the body in a UTF-8 reader that passes each read count to addProgress, buffers it in 8
     * KB blocks and parses one JSON object from it. Any read or parse failure comes back as an
     * IOException, and the reader is closed either way.
     */
    private Object readJson(HttpEntity entity) throws IOException {

        Reader in = null;
        try {
            // Raises the calling thread to maximum priority for the parse.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

            Log.d(LOGTAG, "Parsing JSON response...");

            final long length = entity.getContentLength();
            // Stored under the lock on this object, the same lock used for the prepared methods.
            synchronized (this) {
                this.contentLength = length;
            }

            Log.d(LOGTAG, "content length=" + this.contentLength);

            InputStreamReader reader = new InputStreamReader(entity.getContent(), "UTF-8") {

                @Override
                public int read() throws IOException {
                    addProgress(1);
                    return super.read();
                }

                @Override
                public int read(char[] cbuf, int off, int len) throws IOException {
                    int i = super.read(cbuf, off, len);
                    addProgress(i);
                    return i;
                }

            };
            in = new BufferedReader(reader, 8192);
            JSONTokener tokener = new JSONTokener(in);

            long t = System.currentTimeMillis();
            JSONObject json = new JSONObject(tokener);
            Log.d(LOGTAG, "JSONObject created in " + (System.currentTimeMillis() - t) + " ms.");
            Log.d(LOGTAG, "JSON:" + json.keys());

            return json;
        } catch (Exception e) {
            throw new IOException("Failed to parse input json stream: " + e.getMessage());
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    protected void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    @Override
    protected void onCancelled() {

        // Aborts any request in flight before the base class handles the cancel.
        stopHttpRequest();

        super.onCancelled();
    }

    private void stopHttpRequest() {
        try {
            // A finished task has nothing to abort.
            if (isCompleted()) {
                return;
            }

            Log.d(LOGTAG, "Stopping http request ...");

            // Uses the lock the prepare methods use to publish these fields, so a method published
            // before the cancel is seen here. Abort errors are logged and swallowed below.
            synchronized (HttpTask.this) {
                if (this.post != null) {
                    this.post.abort();
                }
                if (this.get != null) {
                    this.get.abort();
                }
                if (this.put != null) {
                    this.put.abort();
                }
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "exception while trying to stop http request", e);
        }

        Log.d(LOGTAG, "Http request stopped.");
    }

    public HttpResult getResult() {
        // Null until a request gets a response, and null again after any failure or cancel.
        return result;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Replaces this task's params with an empty list and its url with imageUrl, leaves them that
     * way, and runs the request with the current requestType. Returns a decoded Bitmap when the
     * code is 200, 201 or 304 and the payload holds image bytes. Any other outcome, including a
     * non-image payload or an exception, is logged and gives null.
     */
    protected Bitmap getImage(String imageUrl) {
        Log.d(LOGTAG, "getImage. imageUrl=" + imageUrl);

        try {

            List<NameValuePair> params = Collections.emptyList();
            this.setParams(params);
            this.setUrl(imageUrl);

            this.invokeHttp();

            final HttpResult httpResult = this.getResult();
            if (httpResult == null) {
                Log.d(LOGTAG, "getImage httpResult==null. imageUrl=" + imageUrl);
            } else if (httpResult.isServerReturnedOk()) {
                byte[] data = (byte[]) httpResult.getPayload();
                Log.d(LOGTAG, "getImage success. imageUrl=" + imageUrl);
                return BitmapFactory.decodeByteArray(data, 0, data.length);

            } else {
                Log.e(LOGTAG, "getImage. httpResult code=" + httpResult.getResponseCode());
            }

        } catch (Exception e) {
            Log.e(LOGTAG, "Could not get image from " + imageUrl, e);
        }

        return null;
    }

    /**
     * Runs the request, and only when it returns 401 does it re-register with the stored password.
     * It then applies the returned settings, swaps the token param for the new communication token
     * and sends once more. Because sendRegistrationRequest and invokeHttp overwrite result, each
     * failed step puts the first result back. After a successful retry, result holds the second
     * reply.
     */
    protected void invokeHttpRetryIfTokenFailed(WalletApplication walletApplication) {

        Log.d(LOGTAG, "invoke http and retry if token failed");

        this.invokeHttp();

        final HttpResult originalResult = this.getResult();

        if (originalResult == null) {
            return;
        }

        if (originalResult.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            Log.d(LOGTAG, "Initial request did not fail with ANOTHOROZED");
            return;
        }

        SessionManager mgr = SessionManager.getInstance();

        Log.d(LOGTAG, "request failed AUNOTHORIZED...trying to re-register");

        if (mgr == null) {
            Log.d(LOGTAG, "request failed AUNOTHORIZED...mgr == null");
            return;
        }

        String pwd = mgr.getPassword();
        if (StringUtils.isEmpty(pwd)) {
            Log.d(LOGTAG, "request failed AUNOTHORIZED...pwd == null");
            return;
        }

        Log.d(LOGTAG, "request failed AUNOTHORIZED...sending registration request");

        // Registration reuses this task, so result now holds the registration reply rather than
        // the 401.
        HttpResult r = this.sendRegistrationRequest(walletApplication, pwd);
        if (r != null && r.isServerReturnedOk()) {
            JSONObject settings = ((JSONObject) r.getPayload());

            try {
                Log.d(LOGTAG, "request failed AUNOTHORIZED...sending registration ok...update settings");
                SyncResponseSettings se = CMTHostUtils.parseSettings(settings);
                mgr.processNewSettings(se);
                

            } catch (InvalidContentException e) {
                Log.e(LOGTAG, "Failed to parse settings in invokeHttpRetryIfTokenFailed");
                this.result = originalResult;
                return;
            }

            // A param named token is needed here; without one the retry is dropped and the 401
            // result is kept.
            if (!this.replaceComToken(mgr.getCommunicationToken())) {
                Log.e(LOGTAG, "Failed to replace com token in invokeHttpRetryIfTokenFailed");
                this.result = originalResult;
                return;
            }

            Log.d(LOGTAG, "Initial request failed. Reregistered successfully. Submitting again...");

            this.invokeHttp();
            return;
        }

        // re-registration failed
        Log.d(LOGTAG, "Initial request failed. Reregistered failed.restoring original result and returning...");
        this.result = originalResult;
    }

    /**
     * Removes the first pair named token and appends the new pair at the end, so params must be a
     * mutable list. Returns false when params is null or has no token pair.
     */
    private boolean replaceComToken(String newToken) {
        boolean replaced = false;

        if (this.params == null) {
            return replaced;
        }

        for (int i = 0; i < this.params.size(); i++) {
            NameValuePair pair = this.params.get(i);
            if (pair.getName().equals("token")) {
                this.params.remove(i);
                this.params.add(new BasicNameValuePair("token", newToken));
                replaced = true;
                break;
            }
        }

        return replaced;
    }

    /**
     * Builds the registration form, with the subclass hook's fields first and then the device
     * fields. It sends the form as a POST to the registration URL on this same task, then restores
     * url, params and requestType. The reply is also left in this task's result field. A missing
     * phone number can throw before anything is swapped.
     */
    protected HttpResult sendRegistrationRequest(WalletApplication walletApplication, String password) {

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        this.prepareRegistration(params);
        this.prepareRegistration(walletApplication, params, password);

        String oldUrl = url;
        List<NameValuePair> oldParams = this.params;
        String oldRequestType = requestType;

        setParams(params);
        this.setUrl(this.getRegistrationRequestUrl());
        this.requestType = "POST";

        this.invokeHttp();

        this.setParams(oldParams);
        this.setUrl(oldUrl);
        this.requestType = oldRequestType;

        return this.getResult();

    }

    protected String getRegistrationRequestUrl() {

        // Appends a fixed path to the host URL from Config; subclasses may override it.
        return Config.instance().getHostUrl() + "/rp/u.text";
    }

    /**
     * Hook for subclasses to add fields ahead of the common ones; it adds nothing here.
     */
    protected void prepareRegistration(List<NameValuePair> params) {

    }

    /**
     * Throws when no phone number is stored, unless Config uses external auth, in which case the
     * phone field is left out. A push id starting with bb- loses that prefix and sets the device
     * make to BlackBerry, so bb-ABC is sent as ABC; otherwise the make is Android.
     */
    private void prepareRegistration(WalletApplication walletApplication, List<NameValuePair> params, String password) {

        final String devicePhone = ApplicationSettings.getInstance().getPhoneNumber().getNumber();
        // register user
        if (StringUtils.hasLength(devicePhone)) {
            params.add(new BasicNameValuePair("phone", devicePhone));
        } else if (!Config.instance().isExternalAuth()) {
            throw new WalletRuntimeException("Unknown device phone");
        }

        String pushId = C2DMessaging.getRegistrationId(walletApplication);
        String deviceMake = "Android";
        if (pushId != null && pushId.startsWith("bb-")) {
            pushId = pushId.substring(3);
            deviceMake = "BlackBerry";
        }

        params.add(new BasicNameValuePair("pwd", password));
        params.add(new BasicNameValuePair("device_make", deviceMake));
        params.add(new BasicNameValuePair("device_model", android.os.Build.MODEL));
        params.add(new BasicNameValuePair("device_os", android.os.Build.VERSION.RELEASE));

        // use telephony tm
        final TelephonyManager telMgr = (TelephonyManager) walletApplication.getSystemService(Context.TELEPHONY_SERVICE);
        params.add(new BasicNameValuePair("unit_id", telMgr.getDeviceId()));
        params.add(new BasicNameValuePair("push_id", pushId));
        params.add(new BasicNameValuePair("locale", Locale.getDefault().toString()));

        // add device info
        params.add(new BasicNameValuePair("device_info", "brand=" + android.os.Build.BRAND + ",sdk=" + android.os.Build.VERSION.SDK
                + ",build=" + android.os.Build.DISPLAY));

        params.add(new BasicNameValuePair("wallet_ver", walletApplication.getAppVersion()));

        // The EULA date is sent only when one is stored, formatted by DateUtils as an HTTP date
        // string.
        final Date eulaAcceptedAt = ApplicationSettings.getInstance().getEulaAcceptedDate();
        if (eulaAcceptedAt != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(eulaAcceptedAt);

            String date = DateUtils.dateToHttpDateString(eulaAcceptedAt);
            params.add(new BasicNameValuePair("eula_accepted_at", date));
        }
    }

    private boolean isGetRequest() {
        return "GET".equalsIgnoreCase(requestType);
    }

    private boolean isPutRequest() {
        return "PUT".equalsIgnoreCase(requestType);
    }

}
