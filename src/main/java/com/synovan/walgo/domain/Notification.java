/*
 * An issued card with a settled flag that is kept through copies and written to JSON as "settled".
 * Once a notification is settled, it never reports itself as expired or about to expire.
 */
package com.synovan.walgo.domain;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class Notification extends IssuedCard {

  boolean settled = false;

  public Notification(Card other) {
    super(other);
    if (other instanceof Notification) {
      settled = ((Notification)other).isSettled();
    }
    setType(TYPE_NOTIFICATION);
  }

  public Notification(JSONObject js) throws JSONException {
    super(js);
    // Needed even though the overridden fromJSON already sets the flag. That call runs inside the
    // super constructor, and this class's field initializer then resets settled to false, so the
    // value has to be read again here.
    this.settled = js.getBooleanOpt("settled", false);
    setType(TYPE_NOTIFICATION);
  }

  @Override public void fromJSON(JSONObject js) throws JSONException {
    super.fromJSON(js);
    this.settled = js.getBooleanOpt("settled", false);
  }

  @Override protected JSONObject toJSONInternal(JSONObject js) throws JSONException {
    js.put("settled", this.settled);
    return super.toJSONInternal(js);
  }

  public boolean isSettled() {
    return settled;
  }

  public void setSettled(boolean settled) {
    this.settled = settled;
  }

  /**
   * A settled notification never counts as expired. An unsettled one uses the base rule.
   */
  @Override
  public boolean isExpired() {
    return settled ? false : super.isExpired();
  }

  @Override
  public boolean isAboutToExpire() {
    return settled ? false : super.isAboutToExpire();
  }
}
