/*
 * BaseInfoField is the abstract base for a card info field with a type, an image URL, a reference
 * and the tag of the URL's logical group. toJSON writes those four values and then hands the
 * object to the toJSONInternal hook for subclass keys. The JSON constructor reads ref, url and tag
 * but not type, so type stays TYPE_UNKNOWN until setType is called. Subclasses must implement
 * delete.
 */
package com.synovan.walgo.domain;

import org.json.me.JSONObject;

public abstract class BaseInfoField {

    /**
     * 0 equals TYPE_UNKNOWN, the value every constructor leaves in place.
     */
    private int type = 0;

    //URL of the field image.
    private String url;
    //Reference
    private String ref;
    //tag of the logical group related to this image.
    private String urlTag;

    /**
     * Json property names
     */
    public final static String JSON_TYPE = "type";
    protected final static String JSON_URL = "url";
    protected final static String JSON_REF = "ref";
    protected final static String JSON_URL_TAG = "tag";


    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_TEXT = 1;
    public final static int TYPE_IMAGE = 2;

    public BaseInfoField(String ref) {
        this.setRef(ref);
    }

    /**
     * Chains through the ref constructor, so setRef runs before url and tag are assigned.
     */
    public BaseInfoField(JSONObject json) {
        this(json.getString(JSON_REF), json.getString(JSON_URL), json.getString(JSON_URL_TAG));
    }

    public BaseInfoField(String refLocal, String url, String tag) {
        this(refLocal);
        this.url = url;
        this.urlTag = tag;

    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(JSON_URL, this.getUrl());
        json.put(JSON_URL_TAG, this.getUrlTag());
        json.put(JSON_REF, this.getRef());
        json.put(JSON_TYPE, this.getType());
        return toJSONInternal(json);
    }

    public abstract void delete();

    /**
     * The base version returns the object unchanged; subclasses add their own keys to the filled
     * object.
     */
    protected JSONObject toJSONInternal(JSONObject json) {
        return json;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    public void setUrlTag(String urlTag) {
        this.urlTag = urlTag;
    }

    public String getUrlTag() {
        return urlTag;
    }

}
