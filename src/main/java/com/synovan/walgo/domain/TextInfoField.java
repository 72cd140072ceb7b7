/*
 * Holds a text card field made of a value and a description on top of the shared tag/url data kept
 * by BaseInfoField. It can be built from a tag alone, from explicit strings, or from a JSON object
 * read with keys "val" and "desc". toJSONInternal writes those two keys back before handing the
 * same object to the base class. Each constructor sets the type to TYPE_TEXT after the base
 * constructor runs, so a field read from JSON also ends up as text.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.utils.StringUtils;

import org.json.me.JSONObject;

/**
 * Text field for generic card
 */
public class TextInfoField extends BaseInfoField {

    protected static final String JSON_VALUE = "val";
    protected static final String JSON_DESCRIPTION = "desc";

    /**
     * Starts as "" so a field built from just a tag has empty text; the setters route later input
     * through StringUtils.nullToEmpty.
     */
    private String value = "";
    private String description = "";

    public TextInfoField(String tag) {
        super(tag);

        setType(TYPE_TEXT);
    }

    public TextInfoField(String description, String value, String tag) {
        super(tag);

        setValue(value);
        setDescription(description);

        setType(TYPE_TEXT);

    }

    public TextInfoField(String description, String value, String tag, String url, String urlTag) {
        super(tag, url, urlTag);

        setValue(value);
        setDescription(description);

        setType(TYPE_TEXT);

    }

    public TextInfoField(JSONObject jInfoField) {
        super(jInfoField);

        setValue(jInfoField.getString(JSON_VALUE));
        setDescription(jInfoField.getString(JSON_DESCRIPTION));

        setType(TYPE_TEXT);
    }

    @Override
    protected JSONObject toJSONInternal(JSONObject jInfoField) {
        jInfoField.put(JSON_VALUE, getValue());
        jInfoField.put(JSON_DESCRIPTION, getDescription());

        return super.toJSONInternal(jInfoField);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = StringUtils.nullToEmpty(value);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = StringUtils.nullToEmpty(description);
    }

    @Override
    public void delete() {
        // there is no files for text field
    }
}
