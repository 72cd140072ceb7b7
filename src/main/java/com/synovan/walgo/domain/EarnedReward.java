/*
 * Wraps the raw JSON of an earned reward and reads each value from it on demand, so toJson returns
 * the very object it was built from. Missing counts read as 0, a missing display flag reads as
 * true, and dates are parsed as HTTP dates. From the server time and the first accepted
 * transaction it derives how many seconds ago that transaction happened.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.utils.DateUtils;
import com.synovan.walgo.utils.StringUtils;

import java.util.Date;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class EarnedReward {
  JSONObject data;

  public EarnedReward(JSONObject jsObject) {
    data = jsObject;
  }

  public JSONObject toJson() {
    return data;
  }

  public long getHostId() {
    return data.getLongOpt("id", 0);
  }

  public int getPunchCount() {
    return data.getIntOpt("punch_count", 0);
  }

  public int getEarnedRewardCount() {
    return data.getIntOpt("earned_reward_count", 0);
  }

  public boolean isDisplayStatus() {
    return data.getBooleanOpt("display_punches", true);
  }

  /**
   * Returns null for an empty string or for any parse failure, so callers only need to check for
   * null.
   */
  private Date getDate(String dateString) {
    Date result = null;
    try {
      if (StringUtils.hasLength(dateString)) {
        result = DateUtils.parseHttpDate(dateString);
      }
    } catch (Exception e) {
      // an unparseable date is treated as missing
    }
    return result;
  }
  /**
   * Only the first entry of "accepted_transactions" is used; an absent or empty array gives null.
   */
  public Date getLastAcceptedTransactionTime() {
    Date result = null;
    JSONArray jsTrans = data.getJSONArray("accepted_transactions");
    if (jsTrans != null && jsTrans.length() > 0) {
      result = getDate(jsTrans.getString(0));
    }
    return result;
  }

  public Date getServerTime() {
    Date result = null;
    String sTime = data.getString("server_time");
    if (sTime != null) {
      result = getDate(sTime);
    }
    return result;
  }

  /**
   * Returns null unless both dates parse and the server time is strictly later. For example, a
   * server time of 10:00:30 and a transaction at 10:00:00 differ by 30000 ms, giving 30.
   */
  public Integer getLastAcceptedTransactionSecondsAgo() {
    Integer result = null;
    Date serverTime = getServerTime();
    if (serverTime != null) {
      Date transTime = getLastAcceptedTransactionTime();
      if (transTime != null) {
        long diff = serverTime.getTime() - transTime.getTime();
        if (diff > 0) {
          result = new Integer((int)(diff/1000));
        }
      }
    }
    return result;
  }

  @Override
  public String toString() {
    return data.toString();
  }

  /**
   * With both counts missing, 0 >= 0 holds, so the reward counts as fulfilled.
   */
  public boolean isFulfilled() {
    return getPunchCount() >= getEarnedRewardCount();
  }
}
