/*
 * Holds a display profile: web links, info fields, more-tab links, logo and background image
 * references, optional colors, and dynamic display settings delegated to a DynamicDisplaysInfo. It
 * is built either from a JSON string, which fromJSON unpacks, or from explicit values. toJSON
 * writes the scalar fields and then lets DynamicDisplaysInfo and CMTHostUtils add their keys to
 * the same object. Images are referenced by stored id and loaded on demand through the
 * CardManager's image DAO, and delete releases the web links, info fields and background image.
 */
package com.synovan.walgo.domain;

import android.graphics.drawable.BitmapDrawable;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.R;
import com.synovan.walgo.utils.ActivityUtil;
import com.synovan.walgo.utils.CMTHostUtils;
import com.synovan.walgo.utils.StringUtils;

import org.json.me.JSONObject;

public class Profile {
	
	public static final String LEFT = "left";
    public static final String RIGHT = "right";
    public static final String CENTER = "center";
	
	/**
	 * -1 means no stored background image; only ids above 0 are loaded or deleted.
	 */
	private long backgroundImageId = -1;
	/**
	 * Left at 0 by the explicit constructor and -1 when read from JSON without logoImageId; both
	 * fail the positive-id test in getLogoImage.
	 */
	private long logoImageId;
	private String backgroundImageUrl;
	private String urlLogo;
	private String logoAlignment;
	
	private String id;
	protected WebLink[] webLinks;
	protected BaseInfoField[] infoFields;
	protected WebLink[] moreTabLinks;
	/**
	 * Created here so fromJSON can fill it in place; the explicit constructor replaces it with
	 * whatever object it is given.
	 */
	private DynamicDisplaysInfo dynamicDisplaysInfo = new DynamicDisplaysInfo();
    
    /**
     * Null means no text color was supplied; parsed from a decimal string in fromJSON.
     */
    private Integer textColor;
    private Integer primaryBackgroundColor;

    /**
     * Parses the string into a JSONObject and copies the fields out through fromJSON.
     */
    public Profile(String jsonString) {
		fromJSON(new JSONObject(jsonString));
	}
	
	public Profile(String id, WebLink[] webLinks, DynamicDisplaysInfo dynamicDisplaysinfo, String backgroundImageUrl,
			String urlLogo, String alignment, WebLink [] moreTabLinks, Integer textColor, Integer primaryBackgroundColor) {
		super();
		this.id = id;
		this.webLinks = webLinks;
		this.dynamicDisplaysInfo = dynamicDisplaysinfo;
		this.backgroundImageUrl = backgroundImageUrl;
		this.urlLogo = urlLogo;
		logoAlignment = alignment;
		this.moreTabLinks = moreTabLinks;
		this.textColor = textColor;
		this.primaryBackgroundColor = primaryBackgroundColor;
	}

	private void fromJSON(JSONObject json) {
		id = json.getString("id");
		backgroundImageId = json.getLongOpt("backgroundImageId", -1);
		
		// Each helper reads its own keys from the same json object.
		dynamicDisplaysInfo.fromJSON(json);
		webLinks = CMTHostUtils.parseLocalWebLinks(json, "webLinks");
		moreTabLinks = CMTHostUtils.parseLocalWebLinks(json, "moreTabLinks");        
        infoFields = CMTHostUtils.parseLocalInfoFields(json);
        urlLogo = json.getString("urlLogo");
        logoAlignment = json.getString("logoAlignment");
        logoImageId = json.getLongOpt("logoImageId", -1);
        String sTextColor = json.getString("text_color");
        // new Integer(String) parses decimal text, so "16777215" becomes 0xFFFFFF; non-numeric
        // text throws NumberFormatException out of the constructor.
        textColor = StringUtils.hasLength(sTextColor) ? new Integer(sTextColor) : null;
        String sBackgroundColor = json.getString("background_color");
        primaryBackgroundColor = StringUtils.hasLength(sBackgroundColor) ? new Integer(sBackgroundColor) : null;
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		json.put("id", id);
		json.put("backgroundImageId", backgroundImageId);
        json.put("urlLogo", urlLogo);
        json.put("logoAlignment", logoAlignment);
        json.put("logoImageId", logoImageId);
        json.put("text_color", textColor);
        json.put("background_color", primaryBackgroundColor);
			
    	// These calls write into the same json object, so their keys sit beside the scalar ones.
    	dynamicDisplaysInfo.toJSON(json);
        CMTHostUtils.webLinksToJson(json, webLinks, "webLinks");
        CMTHostUtils.webLinksToJson(json, moreTabLinks, "moreTabLinks");
        CMTHostUtils.infoFieldsToJson(json, infoFields);
		
		return json;
	}
	
	/**
	 * When no more-tab links are set, builds a fresh one-element array holding an about link whose
	 * label and text color come from app resources, the color rendered by Integer.toHexString
	 * (0xFF333333 gives "ff333333"); otherwise returns the stored array itself.
	 */
	public WebLink[] getMoreTabLinksToDisplay() {
        WebLink[] result = null;
        if (moreTabLinks == null) {
            result = new WebLink[1];
            WebLink about = new WebLink("walgo:about",
                            ActivityUtil.getContext().getResources().getString(R.string.settings_about_item),
                            null,
                            "walgo:about",
                            null,
                            Integer.toHexString( ActivityUtil.getContext().getResources().getColor(R.color.more_links_text_color)),
                            -1,
                            null);
            result[0] = about;
        } else {
        	result = moreTabLinks;
        }
        return result;		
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
	
	public String getId() {
		return id;
	}
	
	public WebLink [] getWebLinks() {
		return webLinks;
	}
	
	public WebLink [] getMoreTabLinks() {
		return moreTabLinks;
	}

	public BaseInfoField[] getInfoFields() {
		return infoFields;
	}
	
	public void setInfoFields(BaseInfoField[] fields) {
		infoFields = fields;
	}

	/**
	 * The three count methods treat a null array as empty, so they are usable after delete.
	 */
	public int getInfoFieldCount() {
		return infoFields == null ? 0 : infoFields.length;
	}

	public int getWebLinkCount() {
		return webLinks == null ? 0 : webLinks.length;
	}

	public int getMoreTabLinkCount() {
		return moreTabLinks == null ? 0 : moreTabLinks.length;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}
	
	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}

	/**
	 * Deletes every web link and info field, then nulls both arrays so the counts report 0. The
	 * background image is removed through the image DAO only when its id is positive, and the id
	 * is reset to -1 so a repeated call skips it. Logo image and more-tab links are left as they
	 * are.
	 */
	public void delete() {
        if (webLinks != null) {
            for (int i = 0; i < webLinks.length; i++) {
                webLinks[i].delete();
			}
        }
        webLinks = null;
        if (infoFields != null) {
            for (int i = 0; i < infoFields.length; i++) {
            	infoFields[i].delete();
			}
        }
        infoFields = null;
		if (backgroundImageId > 0) {
			CardManager.getInstance().getImageDao().deleteImage(backgroundImageId);
			backgroundImageId = -1;
		}
	}

	public long getBackgroundImageId() {
		return backgroundImageId;
	}
	
	public void setBackgroundImageId(long backgroundImageId) {
		this.backgroundImageId = backgroundImageId;
	}

	
	/**
	 * Returns null unless a positive id is set; otherwise wraps the DAO's image with the app
	 * resources.
	 */
	public BitmapDrawable getBackgroundImage() {	
		BitmapDrawable bitmap = null;
		if (backgroundImageId > 0) {
			bitmap = new BitmapDrawable(ActivityUtil.getContext().getResources(),
					CardManager.getInstance().getImageDao().getImage(backgroundImageId));
			bitmap.setTargetDensity(0); //to prevent resizing of the bitmap
		}
		return bitmap;
	}

	public int getDdPrimaryTextColor() {
		return dynamicDisplaysInfo.getPrimaryTextColor();
	}
	
	public int getDdSecondaryTextColor() {
		return dynamicDisplaysInfo.getSecondaryTextColor();
	}

	public Integer getTextColor() {
		return textColor;
	}

	public Integer getPrimaryBackgroundColor() {
		return primaryBackgroundColor;
	}
	
	/**
	 * Falls back to the R.color.app_color resource when no background color was parsed or given.
	 */
	public int getPrimaryBackgroundColorOrDefault() {
		return primaryBackgroundColor != null ?	primaryBackgroundColor.intValue() :
			ActivityUtil.getContext().getResources().getColor(R.color.app_color);
	}

	/**
	 * Same pattern as getBackgroundImage, keyed on logoImageId.
	 */
	public BitmapDrawable getLogoImage() {	
		BitmapDrawable bitmap = null;
		if (logoImageId > 0) {
			bitmap = new BitmapDrawable(ActivityUtil.getContext().getResources(),
					CardManager.getInstance().getImageDao().getImage(logoImageId));
			bitmap.setTargetDensity(0); //to prevent resizing of the bitmap
		}
		return bitmap;
	}

	public String getLogoAlignment() {
		return logoAlignment;
	}

	public void setLogoImageId(long value) {
		logoImageId = value;
	}

	public String getUrlLogo() {
		return urlLogo;
	}

	/**
	 * A profile counts as static when StringUtils.hasLength finds no id text.
	 */
	public boolean isStatic() {
		return !StringUtils.hasLength(id);
	}


}
