/*
 * Holds a demographic form: a list of heading strings and an ordered list of fields, each built
 * from one entry of a JSON payload. The form is built once from JSON. Answers are then written
 * back by position through updateFieldAnswers, and toJSON flattens the fields into a single object
 * that maps each field name to its current answer. Field order is fixed by the "fields" array at
 * construction and is the order both methods rely on.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.utils.CMTHostUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class DemographicProfile {
  private List<String> _heading = new ArrayList<String>();
  private final List<DemographicField> _fields = new ArrayList<DemographicField>();

  /**
   * A missing "heading" or "fields" array is skipped, which leaves that list empty instead of
   * failing construction.
   */
  public DemographicProfile(JSONObject js) {
    JSONArray jsHeading = js.getJSONArray("heading");
    if (jsHeading != null) {
      for (int i=0; i<jsHeading.length(); i++) {
        String headingSegment = jsHeading.getString(i);
        _heading.add(headingSegment);
      }
    }
    JSONArray jsFields = js.getJSONArray("fields");
    if (jsFields != null) {
      for (int i=0; i<jsFields.length(); i++) {
        JSONObject jsField = jsFields.getJSONObject(i);
        _fields.add(new DemographicField(jsField));
      }
    }
  }

  public List<String> getHeading() {
    return _heading;
  }

  public List<DemographicField> getFields() {
    synchronized (this) {
      return _fields;
    }
  }

  /**
   * Answers are matched to fields by index, so answers.get(0) goes to the first field. If either
   * list is null or the sizes differ, nothing is updated, so no field ever gets a shifted or
   * partial answer set.
   */
  public void updateFieldAnswers(List<String> answers) {
    synchronized (this) {
      if (_fields == null || answers == null || _fields.size() != answers.size()) return;
      final int numAnswers = answers.size();
      for (int i=0; i<numAnswers; i++) {
        _fields.get(i).setAnswer(answers.get(i));
      }
    }
  }

  /**
   * Each field contributes one key, its field name, mapped to its current answer. Because a
   * repeated put on a JSONObject replaces the value, two fields with the same name leave only the
   * later field's answer.
   */
  public JSONObject toJSON() {
    JSONObject js = new JSONObject();
    for (DemographicField field : _fields) {
      js.put(field.getFieldName(), field.getAnswer());
    }
    return js;
  }

  /**
   * One prompt of the form. Its type string decides which extra data it carries: a URL for WS_Enum
   * fields, a list of choices for Enum fields, and neither for Text.
   */
  public static class DemographicField {
    public static final String TYPE_TEXT = "Text";
    public static final String TYPE_ENUM = "Enum";
    public static final String TYPE_WS_ENUM = "WS_Enum";

    private String _fieldType;
    private String _prompt;
    private String _answer;
    private String _errorMsg;
    private String _fieldName;
    private String _wsEnumUrl;
    private List<NameValuePair> _enumValues;

    public DemographicField(JSONObject js) {
      _fieldType = js.getString("type");
      _prompt = js.getString("prompt");
      _answer = js.getString("answer");
      _errorMsg = js.getString("error_msg");
      _fieldName = js.getString("field_name");
      // Type names are compared ignoring case, so "enum" and "ENUM" both load choices; any other
      // type leaves both the URL and the choice list null.
      if (TYPE_WS_ENUM.equalsIgnoreCase(_fieldType)) {
        _wsEnumUrl = js.getString("enum_url");
      } else if (TYPE_ENUM.equalsIgnoreCase(_fieldType)) {
        _enumValues = CMTHostUtils.parseDemographicEnumValues(js);
      }
    }

    public String getFieldName() {
      return _fieldName;
    }

    public String getAnswer() {
      return _answer;
    }

    public String getPrompt() {
      return _prompt;
    }

    public String getFieldType() {
      return _fieldType;
    }

    public List<NameValuePair> getEnumValues() {
      return _enumValues;
    }

    public String getWSEnumUrl() {
      return _wsEnumUrl;
    }

    public void setAnswer(String answer) {
      _answer = answer;
    }

    public void setEnumValues(List<NameValuePair> enumValues) {
      _enumValues = enumValues;
    }

    public String getErrorMsg() {
      return _errorMsg;
    }
  }
}
