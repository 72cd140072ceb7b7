/*
 * An issued card of the reward type adding single-use tracking, an optional earned reward, and ids
 * of punched and unpunched images. fromJSON reads these after the superclass fields and
 * toJSONInternal writes them before delegating, so both layers share one JSON object. delete also
 * removes both images through the CardManager's image DAO and zeroes their ids.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.dao.ImageDao;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class Reward extends IssuedCard {

	protected static final String JSON_UNPUNCHED_IMAGE_ID = "unpunchedImageId";

	protected static final String JSON_PUNCHED_IMAGE_ID = "punchedImageId";

	private static final long serialVersionUID = 5498474208266872032L;
	protected static final String JSON_SINGLE_USE = "singleUse";
	protected static final String JSON_USED = "used";
	protected static final String JSON_USED_TIME_STAMP = "usedTime";

	private boolean isSingleUse;
	private boolean isUsed;
	private long usedTimestamp;
	private EarnedReward earnedReward;
	private long punchedImageId;
	private long unPunchedImageId;
	

	public Reward(JSONObject json) throws JSONException {
		super(json);
		// setType runs after the super call, so the stored type is TYPE_REWARD whatever the source
		// held; the copy constructor does the same.
		setType(TYPE_REWARD);
	}

	public Reward(Card from) {
		super(from);
		setType(TYPE_REWARD);
	}

	public boolean isSingleUse() {
		return isSingleUse;
	}
	public void setSingleUse(boolean isSingleUse) {
		this.isSingleUse = isSingleUse;
	}

	public boolean isUsed() {
		// Reports used only for single-use rewards: a multi-use reward whose flag is set still
		// returns false.
		return isUsed && isSingleUse;
	}

	/**
	 * Setting true stamps the current time; setting false keeps the earlier timestamp.
	 */
	public void setUsed(boolean isUsed) {
		this.isUsed = isUsed;
		if (isUsed) {
			usedTimestamp = System.currentTimeMillis();
		}
	}
	
	public long getUsedTimestamp() {
		return usedTimestamp;
	}


	public void fromJSON(JSONObject json) throws JSONException {
		super.fromJSON(json);

		isSingleUse = json.getBooleanOpt(JSON_SINGLE_USE, false);
		isUsed = json.getBooleanOpt(JSON_USED, false);
		usedTimestamp = json.getLongOpt(JSON_USED_TIME_STAMP, 0);
		// earned_reward is optional; when getJSONObject yields null, earnedReward keeps its
		// current value.
		JSONObject jsEarnedReward = json.getJSONObject("earned_reward");
		punchedImageId = json.getLongOpt("punchedImageId", 0);
		unPunchedImageId = json.getLongOpt("unpunchedImageId", 0);


		if (jsEarnedReward != null) {
			earnedReward = new EarnedReward(jsEarnedReward);
		}
	}

	
	
	public void setEarnedReward(EarnedReward earnedReward) {
		this.earnedReward = earnedReward;
	}

	protected JSONObject toJSONInternal(JSONObject json) throws JSONException {
		json.put(JSON_SINGLE_USE, isSingleUse);
		json.put(JSON_USED, isUsed);
		json.put(JSON_USED_TIME_STAMP, usedTimestamp);
		json.put("punchedImageId", punchedImageId);
		json.put("unpunchedImageId", unPunchedImageId);
		// Written only when present, matching the null check in fromJSON.
		if (earnedReward != null) {
			json.put("earned_reward", earnedReward.toJson());
		}
		return super.toJSONInternal(json);
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
	
	public boolean isEarnedReward(){
		return earnedReward!=null;
	}

	public EarnedReward getEarnedReward() {
		return earnedReward;
	}

	public long getPunchedImageId() {
		return punchedImageId;
	}

	public void setPunchedImageId(long punchedImageId) {
		this.punchedImageId = punchedImageId;
	}

	public long getUnPunchedImageId() {
		return unPunchedImageId;
	}

	public void setUnPunchedImageId(long unPunchedImageId) {
		this.unPunchedImageId = unPunchedImageId;
	}
	
	/**
	 * deleteImage is called for both ids even when one is already 0; both are zeroed afterwards.
	 */
	public void delete() {
		super.delete();
		ImageDao imageDao = CardManager.getInstance().getImageDao();
		imageDao.deleteImage(punchedImageId);
		imageDao.deleteImage(unPunchedImageId);
		punchedImageId = 0L;
		unPunchedImageId = 0L;
	}
}
