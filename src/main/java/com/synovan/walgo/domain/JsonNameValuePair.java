/*
 * A name/value pair that can be built from, and turned back into, a JSON object with "name" and
 * "value" keys.
 */
package com.synovan.walgo.domain;

import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONObject;

public class JsonNameValuePair extends BasicNameValuePair {

  public JsonNameValuePair(String name, String value) {
    super(name, value);
  }

  /**
   * Both values are passed to BasicNameValuePair as getString returns them.
   */
  public JsonNameValuePair(JSONObject js) {
    super(js.getString("name"), js.getString("value"));
  }

  public JSONObject toJSON() {
    JSONObject js = new JSONObject();
    js.put("name", getName());
    js.put("value", getValue());
    return js;
  }
}
