/*
 * Extends a card with the data an issuer sends: dynamic-display settings, an auto-discard-rewards
 * flag, web links, info fields and authentication animation frames. fromJSON reads the base card
 * first and then these parts. toJSONInternal writes these parts and then hands the same object to
 * the base class. delete cascades through the base card, then the web links, then the info fields.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.utils.CMTHostUtils;

import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

public class IssuedCard extends Card {

  private static final long serialVersionUID = 9208566017003078612L;

  protected static final String JSON_AUTH_FRAMES = "frames";
  protected static final String JSON_AUTO_DISCARD_REWARDS = "discardRewards";

  protected AnimationFrame[] authAnimationFrames;
  private boolean autoDiscardRewards;
  protected WebLink[] webLinks;
  protected BaseInfoField[] infoFields;
  /**
   * Starts as an empty holder so the display getters below never see null. The setter keeps that
   * true by replacing null with a new empty holder.
   */
  DynamicDisplaysInfo dynamicDisplaysInfo = new DynamicDisplaysInfo();

  /**
   * Copies the small image from the other card explicitly, and forces the type to TYPE_ISSUED_CARD
   * whatever the source card's type was.
   */
  public IssuedCard(Card other) {
    super(other);
    setSmallImage(other.getSmallImage());
    setType(TYPE_ISSUED_CARD);
  }

  public IssuedCard(JSONObject js) throws JSONException {
    super(TYPE_ISSUED_CARD);
    fromJSON(js);
  }

  @Override
  public void fromJSON(JSONObject js) throws JSONException {
    // The base card is read first, and the display settings are then read from the same JSON
    // object.
    super.fromJSON(js);
    dynamicDisplaysInfo.fromJSON(js);
    autoDiscardRewards = js.getBooleanOpt(JSON_AUTO_DISCARD_REWARDS, false);
    webLinks = CMTHostUtils.parseLocalWebLinks(js, "webLinks");
    infoFields = CMTHostUtils.parseLocalInfoFields(js);
    // The frames are replaced only when a non-empty "frames" array is present. Otherwise any
    // frames already held are kept.
    JSONArray jsFrames = js.getJSONArray(JSON_AUTH_FRAMES);
    if (jsFrames != null && jsFrames.length() > 0) {
      authAnimationFrames = new AnimationFrame[jsFrames.length()];
      for (int i=0; i<authAnimationFrames.length; i++) {
        authAnimationFrames[i] = new AnimationFrame(jsFrames.getJSONObject(i));
      }
    }
  }

  @Override
  protected JSONObject toJSONInternal(JSONObject js) throws JSONException {
    dynamicDisplaysInfo.toJSON(js);
    js.put(JSON_AUTO_DISCARD_REWARDS, autoDiscardRewards);
    CMTHostUtils.webLinksToJson(js, webLinks, "webLinks");
    CMTHostUtils.infoFieldsToJson(js, infoFields);
    if (authAnimationFrames != null) {
      JSONArray jsFrames = new JSONArray();
      for (int i=0; i<authAnimationFrames.length; i++) {
        jsFrames.put(authAnimationFrames[i].toJSON());
      }
      js.put(JSON_AUTH_FRAMES, jsFrames);
    }
    return super.toJSONInternal(js);
  }

  public void setDynamicDisplaysInfo(DynamicDisplaysInfo dynamicDisplaysInfo) {
    this.dynamicDisplaysInfo = dynamicDisplaysInfo == null ? new DynamicDisplaysInfo() : dynamicDisplaysInfo;
  }

  public int getWebLinkCount() {
    return webLinks == null ? 0 : webLinks.length;
  }

  public int getInfoFieldCount() {
    return infoFields == null ? 0 : infoFields.length;
  }

  public WebLink[] getWebLinks() {
    return webLinks;
  }

  public void setWebLinks(WebLink[] webLinks) {
    this.webLinks = webLinks;
  }

  public BaseInfoField[] getInfoFields() {
    return infoFields;
  }

  public void setInfoFields(BaseInfoField[] infoFields) {
    this.infoFields = infoFields;
  }

  public String getDynamicDisplayUrl() {
    return dynamicDisplaysInfo.getDynamicDisplayUrl();
  }

  public boolean isEnableDynamicDisplayLinks() {
    return dynamicDisplaysInfo.isEnableDynamicDisplayLinks();
  }



  public String getDdToken() {
    return dynamicDisplaysInfo.getDdToken();
  }

  public AnimationFrame[] getAuthAnimationFrames() {
    return authAnimationFrames;
  }

  public void setAuthAnimationFrames(AnimationFrame[] authAnimationFrames) {
    this.authAnimationFrames = authAnimationFrames;
  }

  public boolean isAutoDiscardRewards() {
    return autoDiscardRewards;
  }

  public void setAutoDiscardRewards(boolean autoDiscardRewards) {
    this.autoDiscardRewards = autoDiscardRewards;
  }

  /**
   * Calls delete on each info field, which for an image field also removes its stored image. An
   * empty array returns early and is left in place rather than set to null.
   */
  public void deleteInfoFields() {
    if (infoFields == null || infoFields.length == 0) return;
    for (int i = 0; i<infoFields.length; i++) {
      infoFields[i].delete();
    }
    infoFields = null;
  }

  /**
   * Unlike deleteInfoFields, this always ends with the array set to null, even when it was already
   * null.
   */
  public void deleteWebLinks() {
    if (webLinks != null) {
      for (int i = 0; i<webLinks.length; i++) {
        webLinks[i].delete();
      }
    }
    webLinks = null;
  }
  /**
   * The base card is deleted before its links and fields.
   */
  @Override
  public void delete() {
    super.delete();
    deleteWebLinks();
    deleteInfoFields();
  }
}
