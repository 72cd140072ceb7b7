/*
 * Alert holds one alert: host id, a severity of 1 to 3, a message, an optional expiration date and
 * viewed/hidden flags. It is built either from a JSON object or from explicit values. toJSON
 * writes the same keys that fromJSON reads back; id is in neither, so only setId changes it.
 * isExpired stores a true result in the volatile expired flag and answers from it after that.
 * parseSeverity maps severity text onto the numeric constants.
 */
package com.synovan.walgo.domain;

import java.util.Date;
import java.util.TimeZone;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Alert object
 */
public class Alert implements PersistentObject {

    /**
     * Not written by toJSON and not read by fromJSON, so it stays 0 until setId is called.
     */
    private long id;
    private long hostId;
    private int severity;
    private String message;
    private Date expirationDate;
    private boolean isHidden;
    private boolean isViewed;

    public static final int SEVERITY_GENERAL = 1;
    public static final int SEVERITY_IMPORTANT = 2;
    public static final int SEVERITY_CRITICAL = 3;

    // Raw time zone offset, read once when the class is loaded
    private static final int timeZoneOffset = TimeZone.getDefault().getRawOffset();

    /**
     * Set only by isExpired and never cleared, so once true it holds for the object's life, even
     * if setExpirationDate later moves the date forward.
     */
    private volatile boolean expired;

    public Alert(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public Alert(long hostId, String message, int severity, Date expirationDate) {
        this.hostId = hostId;
        this.message = message;
        this.severity = severity;
        this.expirationDate = expirationDate;
    }

    /**
     * A null expirationDate omits the key. Otherwise it is written as epoch milliseconds, which
     * fromJSON parses back.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject().
                put("hostId", hostId).
                put("severity", severity).
                put("message", message).
                put("viewed", isViewed).
                put("hidden", isHidden);
        if (expirationDate != null) {
            json.put("expirationDate", expirationDate.getTime());
        }

        return json;
    }

    private void fromJSON(JSONObject json) {
        hostId = json.getLong("hostId");
        // A missing severity becomes SEVERITY_GENERAL. A stored value is not range-checked, so 7
        // stays 7.
        severity = json.getIntOpt("severity", SEVERITY_GENERAL);
        message = json.getString("message");
        isViewed = json.getBooleanOpt("viewed", false);
        isHidden = json.getBooleanOpt("hidden", false);

        // The milliseconds written by toJSON are read back as a string and parsed. A null string
        // leaves expirationDate unchanged, and non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        String expDate = json.getString("expirationDate");
        if (expDate != null) {
            expirationDate = new Date(Long.parseLong(expDate));
        }
    }

    /**
     * Object.toString gives the class name plus hash. Cutting at the last dot keeps the dot, so
     * "com.synovan.walgo.domain.Alert@1f" becomes ".Alert@1f".
     */
    public String toString() {
        String s = super.toString();
        int idx = s.lastIndexOf('.');
        if (idx >= 0) {
            s = s.substring(idx);
        }

        StringBuffer sb = new StringBuffer(64);
        sb.append(s).
                append(":id=").append(id).
                append(",hostId=").append(hostId).
                append(",severity=").append(severity).
                append(",message=").append(message).
                append(",expirationDate=").append(expirationDate).
                append(",isViewed=").append(isViewed).
                append(",isHidden=").append(isHidden);

        return sb.toString();
    }

    /**
     * Adds the raw zone offset to the clock and allows 48 hours past the date. With an offset of
     * +2h, an alert dated T reports expired once the clock passes T+46h. A null date returns false
     * and leaves the cache untouched.
     */
    public boolean isExpired() {
        boolean result = false;

        if (getExpirationDate() != null) {
            // Once the alert is expired, it will always be marked as expired, don't bother
            // re-calculating the expiration date
            if (expired) {
                result = true;
            } else {
                // 48 hour grace period past the expiration date
                result = (System.currentTimeMillis() + timeZoneOffset) > (getExpirationDate().getTime() + 2 * 24 * 60 * 60 * 1000);
                // Only a true result is lasting; a false result is worked out again on the next
                // call.
                expired = result;
            }
        }
        return result;
    }

    /**
     * Parse severity string to the corresponding numeric value.
     *
     * @param severity the string severity value to parse
     * @return numeric severity value described by the string
     */
    public static int parseSeverity(String severity) {
        // Case-insensitive. Null or any other text, such as "Low", gives SEVERITY_GENERAL (1).
        return "Important".equalsIgnoreCase(severity) ? Alert.SEVERITY_IMPORTANT :
               "Critical".equalsIgnoreCase(severity) ? Alert.SEVERITY_CRITICAL : Alert.SEVERITY_GENERAL;
    }

    // Setters and getters

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getHostId() {
        return hostId;
    }

    public void setHostId(long hostId) {
        this.hostId = hostId;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int level) {
        this.severity = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isViewed() {
        return isViewed;
    }

    public void setViewed(boolean isViewed) {
        this.isViewed = isViewed;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
    }
}
