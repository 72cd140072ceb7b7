/*
 * Holds the outcome of one HTTP request: status code, response text, content type, payload and a
 * retry delay. It also sorts the code into completed, protocol failure, temporary server trouble
 * or no coverage. Codes from 700 up lie outside the standard HTTP status range, so they never
 * clash with a code a server sends. Every status check reads only responseCode.
 */
package com.synovan.walgo.http;

import java.net.HttpURLConnection;

public final class HttpResult {
    public static final int NO_ROUTE_EXIST = 700;
    public static final int NETWORK_IS_NOT_IN_COVERAGE = 701;
    public static final int FAILED_TO_CONNECT = 702;
    public static final int COMMUNICATION_EXCEPTION = 703;
    public static final int CONNECTION_TIMEOUT = 704;
    public static final int COMMUNICATION_TIMEOUT = 705;
    public static final int COMMUNICATION_CANCELLED = 706;
    public static final int SECURITY_EXCEPTION = 707;

    private int responseCode;
    private String responseText;
    private String contentType;
    private Object payload;
    private long retryAfterTimeout;

    public HttpResult() {
        responseText = "";
        contentType = "";
        retryAfterTimeout = 0;
    }

    public HttpResult(int responseCode) {
        this();
        setResponseCode(responseCode);
    }

    /**
     * True unless the code counts as a protocol failure, temporary unavailability or no coverage.
     * For example 200, 401, 500 and 706 all count as completed.
     */
    public boolean isRequestedCompleted() {
        return !(isProtocolFailed() || isServerTemporaryUnavailable() || isNotInCoverage());
    }

    public boolean isProtocolFailed() {
        return !isRouteOk()
                || responseCode == NO_ROUTE_EXIST
                || responseCode == FAILED_TO_CONNECT
                || responseCode == COMMUNICATION_EXCEPTION
                || responseCode == CONNECTION_TIMEOUT
                || responseCode == COMMUNICATION_TIMEOUT;
    }

    /**
     * Returns false for 502, 504 and 704, so those three codes make isProtocolFailed true.
     */
    private boolean isRouteOk() {
        boolean routeOk = responseCode == HttpURLConnection.HTTP_BAD_GATEWAY
                || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT
                || responseCode == CONNECTION_TIMEOUT;
        return !routeOk;
    }

    /**
     * 400 and 404 are grouped with 503 here, so callers treat them as temporary too.
     */
    public boolean isServerTemporaryUnavailable() {
        return responseCode == HttpURLConnection.HTTP_UNAVAILABLE
                || responseCode == HttpURLConnection.HTTP_BAD_REQUEST
                || responseCode == HttpURLConnection.HTTP_NOT_FOUND;
    }

    public boolean isNotInCoverage() {
        return responseCode == NETWORK_IS_NOT_IN_COVERAGE;
    }

    /**
     * Only protocol failures give false here. For example 502 gives false, while 404 gives true
     * through the temporary check and 200 gives true as completed.
     */
    public boolean isStopProcessing() {
        return isServerTemporaryUnavailable() || isNotInCoverage() || isRequestedCompleted();
    }

    /**
     * 201 and 304 count as success alongside 200.
     */
    public boolean isServerReturnedOk() {
        return responseCode == HttpURLConnection.HTTP_OK ||
               responseCode == HttpURLConnection.HTTP_CREATED ||
               responseCode == HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        // A null content type is stored as empty, so getContentType never returns null.
        this.contentType = contentType != null ? contentType : "";
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseText() {
        return responseText;
    }

    public void setResponseText(String responseText) {
        // Unlike the content type, the response text is stored as given, including null.
        this.responseText = responseText;
    }

    public long getRetryAfterTimeout() {
        return retryAfterTimeout;
    }

    public void setRetryAfterTimeout(long retryAfterTimeout) {
        this.retryAfterTimeout = retryAfterTimeout;
    }

    @Override
    public String toString() {
        return "responseCode=" + responseCode + " responseText=" + responseText + " contentType=" + contentType;
    }
}
