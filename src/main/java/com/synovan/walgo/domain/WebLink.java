/*
 * Describes one clickable menu entry, with its url, label, icon, colour, images and optional child
 * entries, so entries form a tree. Entries are built from values or from JSON (children built
 * recursively) and turned back into JSON by toJSON. getOperation sorts the url into an Operation.
 * getUrl, getLabel and getDrawable resolve the stored strings at read time, using Config and
 * "res:" names looked up through the current Android context. delete removes locally stored images
 * through CardManager's image DAO and resets their ids.
 */
package com.synovan.walgo.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.Config;
import com.synovan.walgo.R;
import com.synovan.walgo.utils.ActivityUtil;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.UiUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.me.JSONArray;
import org.json.me.JSONObject;

public class WebLink {

	private static final String LOGTAG = "WebLink";

	/**
	 * Only the 11-argument constructors and setPreferred change this; otherwise it stays false.
	 */
	private boolean preferred; 
	
	/**
	 * Placeholder tokens that may appear inside a url: getOperation treats a url containing
	 * SCANCODE as a product-code scan, and getUrl replaces CELLFIRE with CELLFIRE_TRACKING_CODE.
	 */
	public static final String SCANCODE = "...SCANCODE...";
	public static final String CELLFIRE = "...CELLFIRE_CFM_TLC...";
	public static final String LATITUDE = "...LATITUDE...";
	public static final String LONGITUDE = "...LONGITUDE...";
	public static final String TOKEN = "...TOKEN...";
	public static final String PHONE_NUMBER = "...PHONE_NUMBER...";
	

	public static final String CELLFIRE_TRACKING_CODE = "efr";
	
	public static final String PROTOCOL_DB = "db";

	// Resources protocol prefix 
	public static final String PROTOCOL_RES = "res";
	
	/**
	 * Scheme of internal commands: getOperation compares the parsed scheme with it, while getUrl
	 * only checks that the url starts with it.
	 */
	public static final String WALGO_OP = "walgo";
	
	public static final String WALGO_SCAN_QR = "scan_QR";

	public static final String WALGO_RATE = "rate_wallet";

	public static final String WALGO_TELL_A_FRIEND = "taf";

	public static final String WALGO_CAMERA_CARD = "camera_card";
	
	public static final String WALGO_ABOUT = "about";
	
	public static final String WALGO_CONTACT_US = "contact_us";
	
	public static final String WALGO_HELP = "help";
	
	public static final String WALGO_FEATURES = "features";

	public static final String WALGO_ADD_CARDS = "add_cards";

	public static final String WALGO_ADD_OFFERS = "add_offers";
	
	public static final String WALGO_SHOW_WALLET = "show_wallet";
	
	public static final String WALGO_ZOOZ_PAYMENT = "zooz_payment";
	
	public static final String WALGO_CATCHOOM_IMAGE_SEARCH = "catchoom_image_search";
	
	public static final String WALGO_LAUNCH_EXT_APP = "launch_ext_app";

	/**
	 * Result of getOperation. OP_SUBMENU comes from having children rather than from the url, and
	 * OP_NO_OP covers a null, scheme-less or unparsable url.
	 */
	public enum Operation { 
		
		OP_SCAN_QR_CODE,
		OP_SCAN_PRODUCT_CODE, 
		OP_TELL_A_FRIEND,
		OP_OPEN_URL,
		OP_SUBMENU,
		OP_CAMERA_CARD,
		OP_RATE,
		OP_ABOUT_DIALOG,
		OP_ADD_CARDS,
		OP_ADD_OFFERS,
		OP_SHOW_WALLET,
		OP_ZOOZ_PAYMENT,
		OP_CATCHOOM_SEARCH,
		OP_LAUNCH_EXT_APP,
		OP_NO_OP
	
	};

	private static final String JSON_URL = "url";

	private static final String JSON_LABEL = "urlText";

	private static final String JSON_ICON = "urlIcon";

	private static final String JSON_TAG = "urlTag";

	private static final String JSON_IMAGE_URL = "urlImage";

	private static final String JSON_TEXTCOLOR = "textHexColor";

	private static final String JSON_CHILDREN = "children";

	private static final String JSON_IMAGE_ID = "imageId";
	
	private static final String JSON_PREFERRED = "preferred";

	private static final String JSON_BANNER_IMAGE_ID = "bannerImageId";

	private static final String JSON_BANNER_IMAGE_URL = "bannerUrl";
	
	private String url;

	private String label;

	private String icon;

	private String urlTag;

	private String textHexColor;

	private String urlImage;

	private WebLink[] children;

	private String bannerUrl;

	/**
	 * -1 means no locally stored image; getDrawable and delete act only on values above zero.
	 */
	private long imageId = -1;

	private long bannerImageId = -1;



	/**
	 * url, label and icon are stored through nullToEmpty, the other strings as given; preferred,
	 * bannerUrl and bannerImageId keep their defaults here.
	 */
	public WebLink(String url, String label, String icon, String urlTag, String urlImage, String textHexColor, long imageId,
			WebLink[] children) {

		setUrl(url);
		setLabel(label);
		setIcon(icon);
		setUrlTag(urlTag);
		setUrlImage(urlImage);
		setTextHexColor(textHexColor);
		setImageId(imageId);
		setChildren(children);
	
	}

	/**
	 * Missing image ids default to -1 and preferred to false. Child entries are parsed recursively
	 * before this object is built.
	 */
	public WebLink(JSONObject jsObject) {
		this(jsObject.getString(JSON_URL), 
			jsObject.getString(JSON_LABEL), 
			jsObject.getString(JSON_ICON ), 
			jsObject.getString(JSON_TAG), 
			jsObject.getString(JSON_IMAGE_URL), 
			jsObject.getString(JSON_TEXTCOLOR),
			jsObject.getLongOpt(JSON_IMAGE_ID, -1),
			getChildren(jsObject.getJSONArray(JSON_CHILDREN)), 
			jsObject.getBooleanOpt(JSON_PREFERRED, false),
			jsObject.getString(JSON_BANNER_IMAGE_URL),
			jsObject.getLongOpt(JSON_BANNER_IMAGE_ID, -1)
			);
	}

	public WebLink(String url, String label, String icon, String tag, String imageUrl, String hexColor, long imageId,
			WebLink[] webLinks, boolean preferred, String bannerUrl, long bannerImageId) {
		this(url, label, icon, tag, imageUrl, hexColor, imageId, webLinks);
		this.preferred = preferred;
		this.bannerUrl = bannerUrl;
		this.bannerImageId = bannerImageId;
	}

	/**
	 * Returns null, not an empty array, when the JSON array is absent or empty, so
	 * isHavingChildren is false in both cases.
	 */
	private static WebLink[] getChildren(JSONArray jsChildren) {
		WebLink[] children = null;
	
		if ((jsChildren != null) && (jsChildren.length() != 0)) {
			children = new WebLink[jsChildren.length()];
	
			for (int i = 0; i < children.length; i++) {
				children[i] = new WebLink(jsChildren.getJSONObject(i));
			}
		}
	
		return children;
	}	
	
	public WebLink[] getChildren() {
		return children;
	}

	public void setChildren(WebLink[] children) {
		this.children = children;
	}

	/**
	 * check if the weblink has child menu (sub menu)
	 */
	public boolean isHavingChildren() {
		return (children != null) && (children.length > 0);
	}

	public long getImageId() {
		return imageId;
	}

	public void setImageId(long imageId) {
		this.imageId = imageId;
	}

	public void setTextHexColor(String textHexColor) {
		this.textHexColor = textHexColor;
	}

	/**
	 * Writes the raw stored url and label, not the resolved forms from getUrl or getLabel. The
	 * children key is left out when there are none, which getChildren(JSONArray) reads back as
	 * null.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
	
		json.put(JSON_URL, url);
		json.put(JSON_TAG, urlTag);
		json.put(JSON_LABEL, label);
		json.put(JSON_ICON, icon);
		json.put(JSON_IMAGE_URL, urlImage);
		json.put(JSON_TEXTCOLOR, textHexColor);
		json.put(JSON_IMAGE_ID, imageId);
		json.put(JSON_PREFERRED, preferred);
		json.put(JSON_BANNER_IMAGE_URL, bannerUrl);
		json.put(JSON_BANNER_IMAGE_ID, bannerImageId);
		
		if (children != null) {
			if (children.length != 0) {
				JSONArray jsChildren = new JSONArray();
	
				for (int i = 0; i < children.length; i++) {
					jsChildren.put(children[i].toJSON());
				}
	
				json.put(JSON_CHILDREN, jsChildren);
			}
		}
	
		return json;
	}

	/**
	 * Order of checks matters: the three pass-through commands are tested first with contains, so
	 * "walgo:zooz_payment?x=1" is returned unchanged. Then "walgo:help" gives Config's help url. A
	 * walgo command matching no branch, e.g. "walgo:scan_QR", gives null.
	 */
	public String getUrl() {

		String weblinkUrl = null;

		if (url != null) {
			if (url.startsWith(WALGO_OP)) {

				if (url.contains(WALGO_ZOOZ_PAYMENT) || url.contains(WALGO_CATCHOOM_IMAGE_SEARCH) || url.contains(WALGO_LAUNCH_EXT_APP)) {
					weblinkUrl = url;
				} else if (url.contains(WALGO_CONTACT_US)) {
					weblinkUrl = Config.instance().getContactUsUrl();
				} else if (url.contains(WALGO_HELP)) {
					weblinkUrl = Config.instance().getHelpUrl();
				} else if (url.contains(WALGO_FEATURES)) {
					weblinkUrl = Config.instance().getFeaturesUrl();
				}

			} else if (url.contains(CELLFIRE)){
				
				weblinkUrl = url.replaceAll(CELLFIRE, CELLFIRE_TRACKING_CODE);
			} else {
				weblinkUrl = url;
			}
		}

		return weblinkUrl;
	}

	public void setUrl(String url) {
		this.url = StringUtils.nullToEmpty(url);
	}

	public String getUrlImage() {
		return urlImage;
	}

	public void setUrlImage(String urlImage) {
		this.urlImage = urlImage;
	}

	/**
	 * A "res:" label is looked up as a string resource. For example, "res:app_name" has URI
	 * authority "app_name", which is resolved through getResourceString. A malformed URI or a
	 * missing resource throws WalletRuntimeException instead of returning text.
	 */
	public String getLabel() {
		if (label == null) {
			return "";
		} else if (label.startsWith(PROTOCOL_RES + ":")) {
			
			try {
				URI url = new URI(label);
				return getResourceString(url.getAuthority());
			} catch (URISyntaxException e) {
				throw new WalletRuntimeException(e);
			}
		} else {
			return label;
		}
	}

	public void setLabel(String urlText) {
		this.label = StringUtils.nullToEmpty(urlText);
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String urlIcon) {
		this.icon = StringUtils.nullToEmpty(urlIcon);
	}

	public void setUrlTag(String urlTag) {
		this.urlTag = urlTag;
	}

	public String getUrlTag() {
		return urlTag;
	}

	/**
	 * Passes the stored hex string and the caller's fallback to UiUtils together with the current
	 * context's resources.
	 */
	public int getTextColor(int defaultColor) {
		Context context = ActivityUtil.getContext();

		return UiUtils.getColor(textHexColor, defaultColor, context.getResources());
	}

	/**
	 * Priority: a stored local image (imageId > 0) wins; otherwise no image url gives the default
	 * button drawable. A "res:" url such as "res:icon_x" loads that drawable. Any other scheme,
	 * e.g. http, also gives the default, so no remote fetch happens here. A malformed url throws
	 * WalletRuntimeException.
	 */
	public Drawable getDrawable() {


		if (imageId > 0) {
			
			// first, if the item has the locally bounded image 
			// return it
			Bitmap bitmap = CardManager.getInstance().getImageDao().getImage(imageId);

			BitmapDrawable drawable = new BitmapDrawable(
					ActivityUtil.getContext().getResources(), bitmap);
			drawable.setTargetDensity(0);
			return drawable;
			
		} else if (urlImage == null) {
			// if there is no icon url, return default drawable
			return getDefaultDrawable();
		} else {

			// otherwise, first try and resolve scheme part
			URI url;
			try {
				url = new URI(urlImage);
			} catch (URISyntaxException e) {
				throw new WalletRuntimeException(e);
			}
			
			if (PROTOCOL_RES.equals(url.getScheme())) {
				return getResourceImage(url.getAuthority());
			} else {
				return getDefaultDrawable();
			}
		}
	}

	/**
	 * Children are checked first, so an entry with a sub-menu reports OP_SUBMENU even if it has a
	 * url. An empty url parses with no scheme and gives OP_NO_OP.
	 */
	public Operation getOperation() {

		// menu link alway sub menu operation
		if (isHavingChildren()) {
			return Operation.OP_SUBMENU;
		}

		// no url dont have operation
		if (url == null) {
			return Operation.OP_NO_OP;
		}

		try {
			URI uri = new URI(url);

			String scheme = uri.getScheme();

			if (scheme == null) {
				return Operation.OP_NO_OP;
			} else if (scheme.equals(WALGO_OP)) {
				// for walgo internal commands ignore all parameters passing in URI and just treat scheme part
				final String opCode = uri.getSchemeSpecificPart().split("\\?")[0];

				return opCode.equals(WALGO_SCAN_QR) ? Operation.OP_SCAN_QR_CODE : opCode
						.equals(WALGO_TELL_A_FRIEND) ? Operation.OP_TELL_A_FRIEND : opCode
						.equals(WALGO_CAMERA_CARD) ? Operation.OP_CAMERA_CARD : opCode.equals(WALGO_RATE) ? Operation.OP_RATE
						: opCode.equals(WALGO_ABOUT) ? Operation.OP_ABOUT_DIALOG 
								: opCode.equals(WALGO_ADD_CARDS) ? Operation.OP_ADD_CARDS 
								: opCode.equals(WALGO_ADD_OFFERS) ? Operation.OP_ADD_OFFERS
								: opCode.equals(WALGO_SHOW_WALLET) ? Operation.OP_SHOW_WALLET	
								: opCode.equals(WALGO_ZOOZ_PAYMENT) ? Operation.OP_ZOOZ_PAYMENT
								: opCode.equals(WALGO_CATCHOOM_IMAGE_SEARCH) ? Operation.OP_CATCHOOM_SEARCH
								: opCode.equals(WALGO_LAUNCH_EXT_APP) ? Operation.OP_LAUNCH_EXT_APP
								: Operation.OP_OPEN_URL;
			} else {
				if (url.contains(SCANCODE)) {
					return Operation.OP_SCAN_PRODUCT_CODE;
				} else {
					return Operation.OP_OPEN_URL;
				}
			}
		} catch (URISyntaxException ex) {
			return Operation.OP_NO_OP;
		}
	}

	private Drawable getDefaultDrawable() {

		return ActivityUtil.getContext().getResources().getDrawable(R.drawable.default_function_button);
	}

	/**
	 * Android's getIdentifier returns 0 for an unknown name, which here becomes an exception.
	 */
	private String getResourceString(String rname) {

		int iid = getResourceIdentifier(rname, "string");

		if (iid > 0) {
			return ActivityUtil.getContext().getResources().getString(iid);
		} else {
			throw new WalletRuntimeException("Failed to find resource for: " + rname);
		}
	}

	private Drawable getResourceImage(String rname) {

		Log.d(LOGTAG, "rname=" + rname);

		int iid = getResourceIdentifier(rname, "drawable");

		// Unlike strings, a missing drawable name gives the default icon instead of an exception.
		return (iid > 0) ? ActivityUtil.getContext().getResources().getDrawable(iid) : getDefaultDrawable();
	}

	/**
	 * Looks the name up as the given resource type within the application's own package.
	 */
	private int getResourceIdentifier(String rname, String type) {
		return ActivityUtil.getContext().getResources().getIdentifier(rname, type, ActivityUtil.getContext().getPackageName());
	}

	/**
	 * Resetting each id to -1 after deleting stops a repeat call from deleting again and makes
	 * getDrawable fall back to its other sources.
	 */
	public void delete() {
		//
		// delete image\icon only with operations that has
		// dedicated images\icons
		//
		if (imageId > 0) {
			CardManager.getInstance().getImageDao().deleteImage(imageId);
			imageId = -1;
		}
		
		if (bannerImageId > 0) {
			CardManager.getInstance().getImageDao().deleteImage(bannerImageId);
			bannerImageId = -1;
		}
	}

	@Override
	public String toString() {
		// Only url and label are included.
		StringBuffer buffer = new StringBuffer(128);
		buffer.append("url=" + url + " label=" + label);
		
		return buffer.toString();
	}

	public void setBannerImageId(long bannerImageId) {
		this.bannerImageId = bannerImageId;
	}

	public long getBannerImageId() {
		return bannerImageId;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	public boolean isPreferred() {
		return preferred;
	}	
	

}
