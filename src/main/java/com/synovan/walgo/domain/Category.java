/*
 * Category holds a local id, a host id and a name. Its JSON carries only hostId and name, so a
 * category built from JSON or from the two-argument constructor has id 0 until setId is called.
 */
package com.synovan.walgo.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * This class represents category that can be assigned to the card.
 */
public class Category implements PersistentObject {

    /**
     * Fixed negative ids for the fast-access and alert categories.
     */
    public static long FAST_ACCESS_CATEGORY_ID = -2;
    public static long ALERT_CATEGORY_ID = -3;

    private long id;
    private long hostId;
    private String name;

    public Category(JSONObject json) throws JSONException {
        fromJSON(json);
    }

    public Category(long id, long hostId, String name) {
        this.id = id;
        this.hostId = hostId;
        this.name = name;
    }

    public Category(long hostId, String name) {
        this.hostId = hostId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public long getHostId() {
        return hostId;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public JSONObject toJSON() {
        return new JSONObject().
                put("hostId", hostId).
                put("name", name);
    }

    /**
     * hostId and name are read without defaults; id is left as is.
     */
    private void fromJSON(JSONObject json) throws JSONException {
        hostId = json.getLong("hostId");
        name = json.getString("name");
    }

    @Override
    public String toString() {
        // Keeps the leading dot: "com.synovan.walgo.domain.Category@3c" becomes ".Category@3c".
        String s = super.toString();
        int idx = s.lastIndexOf('.');
        if (idx >= 0) {
            s = s.substring(idx);
        }

        StringBuilder sb = new StringBuilder(64);
        sb.append(s).
                append(":id=").append(id).
                append(",hostId=").append(hostId).
                append(",name=").append(name);

        return sb.toString();
    }
}
