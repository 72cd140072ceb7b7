/*
 * Carries the dynamic-display settings of a card: a display URL, a token, a flag for whether
 * display links are enabled, and two text colors kept as hex strings. fromJSON and toJSON read and
 * write the same five keys, so a value written out comes back unchanged. The color getters turn
 * the stored hex into a color int only when asked, resolving it against the app's resources.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.R;
import com.synovan.walgo.utils.ActivityUtil;
import com.synovan.walgo.utils.UiUtils;

import org.json.me.JSONObject;

public class DynamicDisplaysInfo {
  private String dynamicDisplayUrl;
  private String ddToken;
  private boolean enableDynamicDisplayLinks;

  private String primaryTextColorHex;
  private String secondaryTextColorHex;


  public DynamicDisplaysInfo(final String dynamicDisplayUrl, final String ddToken, final boolean enableDynamicDisplayLinks,
                             String primaryTextColorHex, String secondaryTextColorHex) {
    this.dynamicDisplayUrl = dynamicDisplayUrl;
    this.ddToken = ddToken;
    this.enableDynamicDisplayLinks = enableDynamicDisplayLinks;
    this.primaryTextColorHex = primaryTextColorHex;
    this.secondaryTextColorHex = secondaryTextColorHex;
  }

  /**
   * Leaves every field null or false; callers use this as an empty holder that fromJSON fills
   * later.
   */
  public DynamicDisplaysInfo() {
  }

  public String getDynamicDisplayUrl() {
    return dynamicDisplayUrl;
  }

  public String getDdToken() {
    return ddToken;
  }

  public boolean isEnableDynamicDisplayLinks() {
    return enableDynamicDisplayLinks;
  }


  /**
   * The links flag defaults to false when "dynDisplayLinksEnabled" is absent.
   */
  public void fromJSON(JSONObject js) {
    dynamicDisplayUrl = js.getString("dynDisplay");
    ddToken = js.getString("ddToken");
    enableDynamicDisplayLinks = js.getBooleanOpt("dynDisplayLinksEnabled", false);
    primaryTextColorHex = js.getString("primaryTextColorHex");
    secondaryTextColorHex = js.getString("secondaryTextColorHex");
  }

  /**
   * Writes into the caller's object rather than a new one, so these keys sit beside whatever keys
   * the caller has already added.
   */
  public void toJSON(JSONObject js) {
    js.put("dynDisplay", getDynamicDisplayUrl());
    js.put("ddToken", getDdToken());
    js.put("dynDisplayLinksEnabled", isEnableDynamicDisplayLinks());
    js.put("primaryTextColorHex", primaryTextColorHex);
    js.put("secondaryTextColorHex", secondaryTextColorHex);
  }

  /**
   * Passes the stored hex string to UiUtils.getColor together with a default color resource id and
   * the current context's resources.
   */
  public int getPrimaryTextColor() {
    return UiUtils.getColor(primaryTextColorHex, R.color.info_field_primary, ActivityUtil.getContext().getResources());
  }

  public int getSecondaryTextColor() {
    return UiUtils.getColor(secondaryTextColorHex, R.color.info_field_secondary, ActivityUtil.getContext().getResources());
  }
}
