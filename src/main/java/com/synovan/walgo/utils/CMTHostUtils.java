/*
 * Translates between the wallet host's JSON sync protocol and local storage. Incoming sync
 * responses are parsed into cards, rewards, notifications, secure cards, alerts, supplements and
 * settings, which are pushed into the CardManager singleton. Outgoing requests are built as
 * name-value pairs or query strings that describe accepted, discarded and in-wallet items. A full
 * sync goes from processIncomingCards into doProcessIncomingCards, which first deletes the listed
 * cards so their local fast-access and encryption flags can carry into the additions that follow;
 * it then applies supplements, hands settings to SessionManager and updates alerts last. Per-card
 * parse errors are logged and skipped, while malformed structure aborts the sync as
 * InvalidContentException.
 */
package com.synovan.walgo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.SessionManager;
import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.domain.AnimationFrame;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.DemographicProfile;
import com.synovan.walgo.domain.DynamicDisplaysInfo;
import com.synovan.walgo.domain.EarnedReward;
import com.synovan.walgo.domain.ImageInfoField;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.JsonNameValuePair;
import com.synovan.walgo.domain.Notification;
import com.synovan.walgo.domain.Profile;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.domain.SecureCard;
import com.synovan.walgo.domain.SyncResponseSettings;
import com.synovan.walgo.domain.TextInfoField;
import com.synovan.walgo.domain.WebLink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.me.JSONArray;
import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Holds no instance state: every member is static, and the only shared state is what passes
 * through the CardManager and SessionManager singletons.
 */
public class CMTHostUtils {
	private static final String LOGTAG = "CMTHostUtils";
	/**
	 * Keys read from the host's sync response; the nested lists under artifact_list and alert_list
	 * are looked up by these names.
	 */
	private static final String WALLET_PROFILE = "wallet_profile";
	private static final String WEB_LINKS = "web_links";
	private static final String MORE_TAB_LINKS = "more_tab_links";
	private static final String ARTIFACT_LIST = "artifact_list";
	private static final String ALERT_LIST = "alert_list";
	private static final String DELETION_LIST = "deletion_list";
	private static final String ADDITION_LIST = "addition_list";
	private static final String TOTAL_ARTIFACTS_AVAILABLE = "total_available";
	private static final String MOCK_CARD_LIST = "mock_card_list";
	private static final String ISSUED_CARD_LIST = "issued_card_list";
	private static final String MOCK_CARDS = "mock_cards";
	private static final String ISSUED_CARDS = "issued_cards";
	private static final String SECURE_ARTIFACT_LIST = "secure_artifact_list";
	private static final String SECURE_ARTIFACTS = "secure_artifacts";
	private static final String REWARDS = "rewards";
	private static final String REWARD_LIST = "reward_list";
	private static final String ISSUED_CARD = "issued_card";
	private static final String SETTINGS = "settings";
	private static final String TOKEN = "token";
	private static final String DDD_TOKEN = "ddd_token";
	private static final String NO_USER_ACCOUNT_EXIST = "no_account_exists";
	private static final String EULA_TEXT = "eula";
	private static final String DEMOGRAPHIC_PROFILE_URL = "demographic_profile_url";
	private static final String DEMOGRAPHIC_PROFILE = "demographic_profile";
	private static final String GENERATED_PHONE = "phone";
	private static final String NOTIFICATIONS = "notifications";
	private static final String NOTIFICATION_LIST = "notification_list";
	private static final String SUPPLEMENTS = "supplements";
	private static final String SUPPLEMENT_UPDATE_LIST = "supplement_update_list";
	private static final String EXPIRY_DATE = "expiry_date";
	private static final String REGISTRATION_URL = "registration_url";
	private static final String AUTH_URL = "auth_url";
	/**
	 * The dynamic_display section is read both from the wallet profile and from each card's
	 * supplements.
	 */
	private static final String DDD_INFO = "dynamic_display";
	/**
	 * Read from issued cards and from supplement entries alike; only the exact value "suspended"
	 * has an effect.
	 */
	private static final String CARD_HOST_STATE = "state";
    private static final String PHOTO_ITEMS = "photo_items";
    private static final String PHOTO_ITEM_LIST = "photo_item_list";
    /**
     * Looked up on issued cards and on supplement entries, and wrapped in EarnedReward only when
     * present.
     */
    public static final String JSON_EARNED_REWARD = "earned_reward";
	
	/**
	 * Keys of the app's own stored JSON rather than the host protocol; JSON_INFO_FIELDS is used by
	 * both info-field helpers here, while the web link helpers take their tag as a parameter.
	 */
	public static final String JSON_MORE_TAB_LINKS = "moreTabLinks";
	public static final String JSON_WEB_LINKS = "webLinks";
	public static final String JSON_INFO_FIELDS = "infoFields";
	
	public static final String JSON_DYNAMIC_DISPLAY = "dynDisplay";
	public static final String JSON_DYNAMIC_DISPLAY_LINKS_ENABLED = "dynDisplayLinksEnabled";
	public static final String JSON_DD_TOKEN = "ddToken";

	/**
	 * Passed as the category to CardManager.addCard for every secure card.
	 */
	private static final String SECURE_ARTIFACTS_TITLE = "Secure Cards";
	private static final String ANIMATION_FRAMES = "animation_frames";
	private static final String IMAGE = "image";
	private static final String ANIMATION_DELAY = "delay";
	private static final String AUTHENTICITY = "authenticity";
	/**
	 * Two-letter artifact type codes shared by deletion lists, supplement type strings and
	 * outgoing query keys; getSupplementType and the switch statements below map them to BaseCard
	 * types.
	 */
	private static final String MC = "mc";
	private static final String IC = "ic";
	private static final String RE = "re";
	private static final String NO = "no";
	private static final String PI = "pi";
	
	/**
	 * Values sent for each pending card in ra[...] entries: ACCEPT only for STATE_PENDING_ACCEPT,
	 * DISCARD for any other state.
	 */
	private static final String ACCEPT = "ACCEPT";
	private static final String DISCARD = "DISCARD";
	
	/**
	 * Return codes of doParseAuthorizationTaskResponse, which also returns -1 when the status
	 * field is missing.
	 */
	public static final int CARD_AUTH_RESULT_OK = 1;
	public static final int CARD_AUTH_RESULT_FAIL = 2;
	public static final int CARD_AUTH_INVALID_STATE = 3;

	
	/**
	 * Swallows InvalidContentException after logging it, so callers always get a SyncResult. After
	 * a failure that result holds only the counts gathered before the error, and CardManager
	 * changes already made stay in place.
	 */
	public static SyncResult processIncomingCards(JSONObject jsObject) {
		SyncResult result = new SyncResult();

		try {
			doProcessIncomingCards(jsObject, result);
		}catch(InvalidContentException ex) {
			Log.e(LOGTAG, "Failed to process sync response:" + ex.getMessage());
		}
		
		return result;
	}
	
	/**
	 * Returns null when wallet_profile is absent. Otherwise each sub-part is optional: link arrays
	 * come back null when missing or empty, and the dynamic display info is never null.
	 */
	public static Profile parseProfile(JSONObject jsObject) {
		Profile profile = null;

		JSONObject jsProfile = jsObject.getJSONObject(WALLET_PROFILE);
		if(jsProfile != null) {
			DynamicDisplaysInfo dddInfo = parseDynamicDisplaysInfo(jsProfile);
			WebLink[] webLinks = parseWebLinks(jsProfile, WEB_LINKS);
			WebLink[] tabLinks = parseWebLinks(jsProfile, MORE_TAB_LINKS);
			
			String backgroundImageUrl = jsProfile.getString("background_image");
			String ref = jsProfile.getString("ref");
			String logoImage = jsProfile.getString("logo_image");
			String logoAlignment = jsProfile.getString("logo_alignment");
			String textColor = jsProfile.getString("text_color");
			
			// Colors arrive as hex strings and are converted to packed ints; a missing or empty
			// string gives a null Integer rather than a default color.
			Integer txtColorInt = StringUtils.hasLength(textColor)? new Integer(UiUtils.hexToIntColor(textColor)) : null;
			
			String backgroundColor = jsProfile.getString("background_color");
			Integer backgroundColorInt = StringUtils.hasLength(backgroundColor)? new Integer(UiUtils.hexToIntColor(backgroundColor)) : null;
			
			profile = new Profile(
					ref,
					webLinks,
					dddInfo,
					backgroundImageUrl,
					logoImage,
					logoAlignment,
					tabLinks, 
					txtColorInt, 
					backgroundColorInt);
		}

		return profile;
	}
	
	/**
	 * Pending-accept cards become active and are saved through updateCard, pending-discard cards
	 * are removed by host id and type, and cards in any other state are left untouched.
	 */
	public static void processPendingCards(List<Card> pendingCards) {
		Iterator<Card> it = pendingCards.iterator();
		while(it.hasNext()) {
			Card card = it.next();
			if (card.getState() == BaseCard.STATE_PENDING_ACCEPT) {
				card.setState(BaseCard.STATE_ACTIVE);
				// save state
				CardManager.getInstance().updateCard(card);
			} else if (card.getState() == BaseCard.STATE_PENDING_DISCARD) {
				CardManager.getInstance().deleteCard(card.getHostId(), card.getType());
			}
		}
	}

	/**
	 * Runs a full sync, then sets the available total from CardManager.getTotalCardsOnServer,
	 * replacing any total_available value stored while parsing.
	 */
	public static SyncResult doProcessHostSyncResponse(JSONObject jsObject) {
		SyncResult result = processIncomingCards(jsObject);
		CardManager.getInstance().setTotalAvailable(CardManager.getInstance().getTotalCardsOnServer());
		return result;
	}
	
	/**
	 * Returns -1 when status is missing. The comparison is case-insensitive, so "OK" and "ok" both
	 * succeed. On success the issued card is stored as auto-accepted, and the secure card with the
	 * same host id is then deleted.
	 */
	public static int doParseAuthorizationTaskResponse(JSONObject jsObject) {
		String sStatus = jsObject.getString("status");
		
		if(sStatus == null) return -1;
		
		sStatus = sStatus.toLowerCase();
		if(sStatus.equals("ok")) {
			JSONObject jsCard = jsObject.getJSONObject(ISSUED_CARD);
			// The throwaway SyncResult absorbs the counter update, and the empty map gives the
			// card default flags: not fast-access and encrypted.
			Card card = parseAndStoreIssuedCard(jsCard, BaseCard.TYPE_ISSUED_CARD, true, Collections.<Long, boolean[]> emptyMap(), new SyncResult());
			// delete old card
			if (null != card) 
				CardManager.getInstance().deleteCard(card.getHostId(), BaseCard.TYPE_SECURE_CARD);
			return CARD_AUTH_RESULT_OK;
		} else if (sStatus.toLowerCase().equals("invalid_state")) {
			return CARD_AUTH_INVALID_STATE;
		} else {
			return CARD_AUTH_RESULT_FAIL;
		}
	}

	/**
	 * On-demand variants store a single pushed item as auto-accepted (STATE_PENDING_ACCEPT) with
	 * default local flags; parse failures are only logged.
	 */
	public static void doParseOnDemandCard(JSONObject jsCard) {
		parseAndStoreIssuedCard(jsCard, BaseCard.TYPE_ISSUED_CARD, true, Collections.<Long, boolean[]> emptyMap(), new SyncResult());
	}

	public static void doParseOnDemandNotification(JSONObject jsCard) {
		parseAndStoreIssuedCard(jsCard, BaseCard.TYPE_NOTIFICATION, true, Collections.<Long, boolean[]> emptyMap(), new SyncResult());
	}
	
	/**
	 * Returns null when parsing or storing failed, since parseAndStoreIssuedCard catches every
	 * exception; only this on-demand variant hands the card back.
	 */
	public static Card doParseOnDemandReward(JSONObject jsCard) {
		return parseAndStoreIssuedCard(jsCard, BaseCard.TYPE_REWARD, true, Collections.<Long, boolean[]> emptyMap(), new SyncResult());
	}
	
	/**
	 * Additions are processed in the fixed order mock, issued, secure, reward, notification,
	 * photo. A card that appears in both the deletion and the addition list is re-added with the
	 * flags captured in localCards.
	 */
	public static void doProcessIncomingCards(JSONObject jsObject, SyncResult result) throws InvalidContentException {
		try {
			JSONObject jsArtifactList = jsObject.getJSONObject(ARTIFACT_LIST);
			
			// Maps host id to {fastAccess, encrypted} for cards removed in this sync. It is filled
			// only by the deletion block and read by the mock, issued, reward and notification
			// additions, so a replaced card keeps its local settings.
			Map<Long, boolean[]> localCards = new HashMap<Long, boolean[]>();
			{
				JSONObject jsDeletionList = jsArtifactList.getJSONObject(DELETION_LIST);
				if(jsDeletionList != null) {
					// Each type code has its own id array; a missing array is ignored inside
					// doProcessCardDeletion.
					JSONArray cardDeletions = jsDeletionList.getJSONArray(MC);
					doProcessCardDeletion(cardDeletions, BaseCard.TYPE_MOCK_CARD, localCards);
	
					cardDeletions = jsDeletionList.getJSONArray(IC);
					doProcessCardDeletion(cardDeletions, BaseCard.TYPE_ISSUED_CARD, localCards);
	
					cardDeletions = jsDeletionList.getJSONArray(RE);
					doProcessCardDeletion(cardDeletions, BaseCard.TYPE_REWARD, localCards);
	
					cardDeletions = jsDeletionList.getJSONArray(NO);
					doProcessCardDeletion(cardDeletions, BaseCard.TYPE_NOTIFICATION, localCards);
					
					cardDeletions = jsDeletionList.getJSONArray(PI);
					doProcessCardDeletion(cardDeletions, BaseCard.TYPE_PHOTO_CARD, localCards);
				}
			}
	
			{
				JSONObject jsAdditionList = jsArtifactList.getJSONObject(ADDITION_LIST);
				if(jsAdditionList != null) {
					String sTotalAvailable = jsAdditionList.getString(TOTAL_ARTIFACTS_AVAILABLE);
					if(sTotalAvailable != null) {
						// A non-numeric total raises NumberFormatException, which is converted to
						// InvalidContentException below.
						int nTotalAvailable = Integer.parseInt(sTotalAvailable);
						CardManager.getInstance().setTotalAvailable(nTotalAvailable);
					}
					
					{
						JSONObject jsMockCardList = jsAdditionList.getJSONObject(MOCK_CARD_LIST);
						if(jsMockCardList != null) {
							JSONArray jsMockCards = jsMockCardList.getJSONArray(MOCK_CARDS);
							if(jsMockCards != null) {
								// A failing entry is logged inside parseAndStoreMockCard and the
								// loop moves on, so one bad card does not stop the rest.
								int nMockCardCount = jsMockCards.length();
					
								for(int i = 0; i < nMockCardCount; ++i) {
									JSONObject jsMockCard = jsMockCards.getJSONObject(i);
									parseAndStoreMockCard(jsMockCard, localCards, result);
								}
							}
						}
					}
	
					{
						JSONObject jsIssuedCardList = jsAdditionList.getJSONObject(ISSUED_CARD_LIST);
						if(jsIssuedCardList != null) {
							JSONArray jsIssuedCards = jsIssuedCardList.getJSONArray(ISSUED_CARDS);
							if(jsIssuedCards != null) {
								int nIssuedCardCount = jsIssuedCards.length();
					
								for(int i = 0; i < nIssuedCardCount; ++i) {
									JSONObject jsIssuedCard = jsIssuedCards.getJSONObject(i);
									// isAutoAccept is false here, so the card is pending-accept
									// only when the host marks it accepted; otherwise it arrives
									// as incoming.
									parseAndStoreIssuedCard(jsIssuedCard, BaseCard.TYPE_ISSUED_CARD, false, localCards, result);
								}
							}
						}
	
					}
	
					{
						JSONObject jsSecureArtifactList = jsAdditionList.getJSONObject(SECURE_ARTIFACT_LIST);
						if(jsSecureArtifactList != null) {
							JSONArray jsSecureCards = jsSecureArtifactList.getJSONArray(SECURE_ARTIFACTS);
							if(jsSecureCards != null) {
								int nSecureCardCount = jsSecureCards.length();
					
								for(int i = 0; i < nSecureCardCount; ++i) {
									JSONObject jsSecureCard = jsSecureCards.getJSONObject(i);
									parseAndStoreSecureCard(jsSecureCard);
								}
								// The count grows by the full array length, including entries
								// whose parsing failed and was only logged.
								result.nNewArtifacts += nSecureCardCount;
							}
						}
	
					}
	
					{
						JSONObject jsRewardList = jsAdditionList.getJSONObject(REWARD_LIST);
						if(jsRewardList != null) {
							JSONArray jsRewards = jsRewardList.getJSONArray(REWARDS);
							if(jsRewards != null) {
								int nRewardCardCount = jsRewards.length();
					
								for(int i = 0; i < nRewardCardCount; ++i) {
									JSONObject jsRewardCard = jsRewards.getJSONObject(i);
									// Rewards go through the issued-card parser; the TYPE_REWARD
									// argument makes it wrap the card as a Reward.
									parseAndStoreIssuedCard(jsRewardCard, BaseCard.TYPE_REWARD, false, localCards, result);
								}
							}
						}
					}
					
					{
						JSONObject jsNotificationList = jsAdditionList.getJSONObject(NOTIFICATION_LIST);
						if(jsNotificationList != null) {
							JSONArray jsNotifications = jsNotificationList.getJSONArray(NOTIFICATIONS);
							if(jsNotifications != null) {
								int nNotificationCardCount = jsNotifications.length();
					
								for(int i = 0; i < nNotificationCardCount; ++i) {
									JSONObject jsNotificationCard = jsNotifications.getJSONObject(i);
									parseAndStoreIssuedCard(jsNotificationCard, BaseCard.TYPE_NOTIFICATION, false, localCards, result);
								}
							}
						}
					}
					
					{
						JSONObject jsPhotoItemList = jsAdditionList.getJSONObject(PHOTO_ITEM_LIST);
						if(jsPhotoItemList != null) {
							JSONArray jsPhotoItems = jsPhotoItemList.getJSONArray(PHOTO_ITEMS);
							if(jsPhotoItems != null) {
								int nPhotoItemCount = jsPhotoItems.length();
								// Photo items are not stored here; the raw array is handed to the
								// caller through result.photoItems, and only when non-empty, so an
								// empty array leaves the field as it was.
								if(nPhotoItemCount > 0) {
									result.photoItems = jsPhotoItems;
								}
							}
						}
					}
				}
			}
	
			{
				// Supplement updates change existing cards without re-adding them; each entry
				// names its card by card_id (0 when absent) and its type code.
				JSONArray jsSupplementUpdateList = jsArtifactList.getJSONArray(SUPPLEMENT_UPDATE_LIST);
				if(jsSupplementUpdateList != null) {
					int nSupplementCount = jsSupplementUpdateList.length();
		
					for(int i = 0; i < nSupplementCount; ++i) {
						JSONObject jsSupplement = jsSupplementUpdateList.getJSONObject(i);
						String strExpDate = jsSupplement.getString(EXPIRY_DATE);
						Date expDate = null;
						if (StringUtils.hasLength(strExpDate)) {
							// A missing or empty expiry string leaves the date null; otherwise it
							// goes through the same HTTP-date parsing used for cards and alerts.
							expDate = DateUtils.parseHttpDate(strExpDate);
						}
						parseAndUpdateSupplements(
							jsSupplement.getLongOpt("card_id", 0),
							getSupplementType(jsSupplement.getString("type")),
							jsSupplement.getJSONObject(SUPPLEMENTS),
							jsSupplement.getString(CARD_HOST_STATE),
							jsSupplement.getString("category"),
							jsSupplement.getString("name"),
							jsSupplement.getBooleanOpt("shareable", false),
							jsSupplement.getString("share_url"), expDate,
							jsSupplement.getJSONObject(JSON_EARNED_REWARD));
					}
				}
			}
			// Settings come from artifact_list, while the version block is read from the top-level
			// object. Both reach SessionManager together, and only after every card change above
			// was applied.
			SyncResponseSettings settings = getSettings(jsArtifactList);
			//get version
			parseVersion(jsObject, settings);
			
			SessionManager.getInstance().processNewSettings(settings);
			
			{
				// Alert deletions run before alert additions, so an id present in both lists ends
				// up stored.
				JSONObject jsAlertList = jsObject.getJSONObject(ALERT_LIST);
				if (null != jsAlertList) {
					JSONArray jsAlertDeletionList = jsAlertList.getJSONArray(DELETION_LIST);
					doProcessAlertDeletion(jsAlertDeletionList);
					
					JSONArray jsAlertAdditionList = jsAlertList.getJSONArray(ADDITION_LIST);
					if (null != jsAlertAdditionList) {
						int nAlerts = jsAlertAdditionList.length();
						for (int i = 0; i < nAlerts; i++) {
							JSONObject jsAlert = jsAlertAdditionList.getJSONObject(i);
							parseAndStoreAlert(jsAlert);
						}
					}
				}
			}

		}catch(JSONException | NumberFormatException jex) {
			// Only JSON and number-format errors abort the sync here; the card parsers catch their
			// own exceptions, so those never reach this point.
			throw new InvalidContentException(jex);
		}
	}
	
	/**
	 * Maps a supplement's type code to a BaseCard type; for example, "ic" gives TYPE_ISSUED_CARD.
	 * Null or any other code, "pi" included, gives 0. The result is narrowed to byte to match
	 * parseAndUpdateSupplements' parameter.
	 */
	private static byte getSupplementType(String type) {
		int supplementType = 0;
		if (null != type) {
			if (type.equals(RE)) {
				supplementType = BaseCard.TYPE_REWARD;
			} else if (type.equals(IC)) {
				supplementType = BaseCard.TYPE_ISSUED_CARD;
			} else if (type.equals(NO)) {
				supplementType = BaseCard.TYPE_NOTIFICATION;
			} else if (type.equals(MC)) {
				supplementType = BaseCard.TYPE_MOCK_CARD;
			}
		}
		return (byte)supplementType;
	}
	
	/**
	 * Has no try block, unlike the card parsers, so a JSONException raised here propagates and
	 * ends the sync as InvalidContentException. Severity text is mapped by Alert.parseSeverity.
	 */
	private static void parseAndStoreAlert(JSONObject jsAlert) {
		long hostId = jsAlert.getLong("id");
		String sMessage = jsAlert.getString("message");
		String sExpDate = jsAlert.getString(EXPIRY_DATE);
		int severityType = Alert.parseSeverity(jsAlert.getString("severity"));
		Date expDate = null;
		if(StringUtils.hasLength(sExpDate)) {
			expDate = DateUtils.parseHttpDate(sExpDate);
		}
		
		Alert alert = new Alert(hostId, sMessage, severityType, expDate);
		
		CardManager.getInstance().addAlert(alert);
	}

	/**
	 * Secure cards carry prompts rather than card data: each question becomes a name/prompt pair.
	 * The card is stored under the fixed secure category and marked not viewed; any exception is
	 * logged and the card skipped.
	 */
	private static void parseAndStoreSecureCard(JSONObject jsSecureCard) {
		try {
			String name = jsSecureCard.getString("name");
			long hostId = jsSecureCard.getLong("id");
			String artifactDisplayMessage = jsSecureCard.getString("artifact_display_message");
			// Takes the front image string out of the object and passes it separately to addCard.
			String frontViewLarge = (String)jsSecureCard.remove("front_view");

			JSONArray jsQuestions = jsSecureCard.getJSONArray("questions");
			JsonNameValuePair[] prompts = new JsonNameValuePair[jsQuestions.length()];
			for(int i = 0; i < prompts.length; ++i) {
				JSONObject jsQuestion = jsQuestions.getJSONObject(i);
				prompts[i] = new JsonNameValuePair(jsQuestion.getString("name"), jsQuestion.getString("prompt"));
			}

			SecureCard card = new SecureCard(name, hostId, artifactDisplayMessage, prompts);
			card.setNotViewed(true);
			// Only a front image is given; the back and scan images are null for secure cards.
			CardManager.getInstance().addCard(card, frontViewLarge, null, null, SECURE_ARTIFACTS_TITLE);
		}catch(Exception e) {
			Log.e(LOGTAG, "Failed to parse secure card");
		}
	}

	/**
	 * Never returns null: without a dynamic_display section the default-constructed instance is
	 * returned, so callers need no null check.
	 */
	private static DynamicDisplaysInfo parseDynamicDisplaysInfo(JSONObject json) {
		DynamicDisplaysInfo dddInfo = new DynamicDisplaysInfo();
		
		JSONObject jsDdd = json.getJSONObject(DDD_INFO);
		if(null != jsDdd) {
			String url = jsDdd.getString("url");
			String ddToken = jsDdd.getString("dd_token");
			boolean enableMoreInfoUrl = jsDdd.getBooleanOpt("enable_more_info_url", false);
			String primaryTextColor = jsDdd.getString("primary_text_color");
			String secondaryTextColor = jsDdd.getString("secondary_text_color");

			dddInfo = new DynamicDisplaysInfo(url, ddToken, enableMoreInfoUrl, primaryTextColor, secondaryTextColor);
		}
		
		return dddInfo;
	}
	
	/**
	 * Returns null rather than an empty array when the tag is missing or its array is empty.
	 */
	private static WebLink[] parseWebLinks(JSONObject json, String sWebLinksTag) {
		WebLink[] webLinks = null;
		JSONArray jsWebLinks = json.getJSONArray(sWebLinksTag);
		if(null != jsWebLinks && jsWebLinks.length() > 0) {
			webLinks = new WebLink[jsWebLinks.length()];
			for(int i = 0; i < jsWebLinks.length(); ++i) {
				JSONObject jsWebLink = jsWebLinks.getJSONObject(i);
				webLinks[i] = parseWebLink(jsWebLink);
			}
		}
		
		return webLinks;
	}
	
	/**
	 * Recurses into children, so nested links of any depth become a WebLink tree; a missing or
	 * empty children array gives null children. Both -1L arguments are fixed for links coming from
	 * the host.
	 */
	private static WebLink parseWebLink(JSONObject jsWebLink) {
		final JSONArray jsChildren = jsWebLink.getJSONArray("children");
		WebLink[] children = null;
		if(jsChildren != null && jsChildren.length() != 0) {
			children = new WebLink[jsChildren.length()];
			for(int i = 0; i < children.length; ++i) {
				children[i] = parseWebLink(jsChildren.getJSONObject(i));
			}
		}

		return new WebLink(
				jsWebLink.getString("url"),
				jsWebLink.getString("label"),
				jsWebLink.getString("font_awesome_icon_code"),
				jsWebLink.getString("url_tag"),
				jsWebLink.getString("image"),
				jsWebLink.getString("text_color"),
				-1L,
				children,
				jsWebLink.getBooleanOpt("preferred", false),
                jsWebLink.getString("banner"), -1L);
	}
	
	/**
	 * Does nothing when the entry has no supplements object. Only the exact string "suspended"
	 * marks the card suspended; any other or missing state passes false.
	 */
	private static void parseAndUpdateSupplements(long cardHostId, byte cardType, JSONObject jsSupplements, 
		String cardHostState, String category, String cardName, boolean isShareable, String shareUrl, Date expDate,
		JSONObject jsEarnedReward)
	{
		Log.d(LOGTAG, "parseAndUpdateSupplements hostId=" + cardHostId + " type=" + cardType);
		if(null != jsSupplements) {
			boolean suspended = false;
			if (null != cardHostState) {
				suspended = "suspended".equals(cardHostState)?true:false;
			}
			DynamicDisplaysInfo dddInfo = parseDynamicDisplaysInfo(jsSupplements);
			WebLink[] webLinks = parseWebLinks(jsSupplements, WEB_LINKS);
	
			AnimationFrame[] animationFrames = null;
			JSONObject jsAuth = jsSupplements.getJSONObject(AUTHENTICITY);
			if(null != jsAuth) {
				JSONArray jsAnimFrames = jsAuth.getJSONArray(ANIMATION_FRAMES);
				if(null != jsAnimFrames) {
					int nFrameCount = jsAnimFrames.length();
					// Frames keep the host's order, and each is a base64 image decoded to a Bitmap
					// paired with its delay. An empty array gives a zero-length array rather than
					// null.
					animationFrames = new AnimationFrame[nFrameCount];
					for(int iFrame = 0; iFrame < nFrameCount; ++iFrame) {
						JSONObject jsAnimFrame = jsAnimFrames.getJSONObject(iFrame);
						Bitmap frameImage = ImageUtils.base64ToBitmap(jsAnimFrame.getString(IMAGE));
						
						animationFrames[iFrame] = new AnimationFrame(frameImage, jsAnimFrame.getLong(ANIMATION_DELAY).longValue());
					}
				}
			}
			
			EarnedReward earnedRewardWrapper = (jsEarnedReward == null) ? null : new EarnedReward(jsEarnedReward);
			
			// Reached both from the sync supplement list, with the entry's category, name and
			// share data, and from parseAndStoreIssuedCard, which passes null or false for those.
			CardManager.getInstance().updateSupplements(cardHostId, cardType, dddInfo, webLinks,
				animationFrames, suspended, category, cardName, isShareable, shareUrl, expDate, earnedRewardWrapper);
		}
	}

	/**
	 * Records each card's local flags with preserveLocalCardInfo before deleting it, because the
	 * lookup needs the card to still exist; swapping the two calls would leave localCards empty. A
	 * non-numeric id ends the whole sync through NumberFormatException, which doProcessIncomingCards
	 * turns into InvalidContentException.
	 */
	private static void doProcessCardDeletion(JSONArray cardDeletionList, byte cardType, Map<Long, boolean[]> localCards) throws JSONException {
		if(null == cardDeletionList) return;

		int nCardCount = cardDeletionList.length();
		for(int i = 0; i < nCardCount; ++i) {
			long cardHostId = Long.parseLong(cardDeletionList.getString(i));
			preserveLocalCardInfo(cardHostId, cardType, localCards);
			CardManager.getInstance().deleteCard(cardHostId, cardType);
		}
	}
	
	/**
	 * Alert ids arrive as strings; a non-numeric one throws NumberFormatException, which
	 * doProcessIncomingCards converts to InvalidContentException.
	 */
	private static void doProcessAlertDeletion(JSONArray alertDeletionList) {
		if(null == alertDeletionList) return;

		int nAlertCount = alertDeletionList.length();
		for(int i = 0; i < nAlertCount; ++i) {
			long alertHostId = Long.parseLong(alertDeletionList.getString(i));
			CardManager.getInstance().deleteAlert(alertHostId);
		}		
	}

	/**
	 * Records flags only for cards still stored. An id with no local card adds nothing, so a later
	 * addition of that id falls back to the defaults.
	 */
	private static void preserveLocalCardInfo(long cardHostId, byte cardType, Map<Long, boolean[]> localCards) {
		BaseCard card = CardManager.getInstance().getCard(cardHostId, cardType);
		if(null != card)
			localCards.put(cardHostId, new boolean[] {card.isFastAccessCard(), card.isEncrypted()});
	}
	
	/**
	 * Public entry for parsing settings outside a full sync. It expects the object that contains
	 * the settings key, not the settings object itself.
	 */
	public static SyncResponseSettings parseSettings(JSONObject settings) throws InvalidContentException{
		try{
			return getSettings(settings);
		}catch(JSONException jex) {
			throw new InvalidContentException(jex);
		}
	}
	/**
	 * Fills the current and min version only when wallet_version is present; otherwise those
	 * values are left unset.
	 */
	private static void parseVersion(final JSONObject jsObject, SyncResponseSettings result){
		JSONObject jsVersion = jsObject.getJSONObject("wallet_version");
		if (null != jsVersion) {
			result.setCurrentVersion(jsVersion.getString("current"));
			result.setMinVersion(jsVersion.getString("min"));
		}	
	}
	/**
	 * Returns an empty SyncResponseSettings, never null, when there is no settings block.
	 */
	private static SyncResponseSettings getSettings(JSONObject obj) throws JSONException{
		SyncResponseSettings result = new SyncResponseSettings();
		{
			JSONObject jsSettings = obj.getJSONObject(SETTINGS);
			if (null != jsSettings) {
				String token = jsSettings.getString(TOKEN);
				result.setToken(token);
				
				String dddToken = jsSettings.getString(DDD_TOKEN);
				result.setDddToken(dddToken);

				String noAccountExist = jsSettings.getString(NO_USER_ACCOUNT_EXIST);
				// Only a case-insensitive "true" sets the flag; missing or any other text gives
				// false.
				result.setNoAccountExist("true".equalsIgnoreCase(noAccountExist));

				String eulaText = jsSettings.getString(EULA_TEXT);
				if (null != eulaText) {
					// The EULA text travels base64-encoded and is decoded into a String with the
					// platform default charset.
					result.setEulaAgreement(new String(Base64.decode(eulaText)));
				}
				
				result.setDemographicProfileUrl(jsSettings.getString(DEMOGRAPHIC_PROFILE_URL));
				
				JSONObject jsDemographicProfile = jsSettings.getJSONObject(DEMOGRAPHIC_PROFILE);
				if (null != jsDemographicProfile) {
					DemographicProfile demographicProfile = new DemographicProfile(jsDemographicProfile);
					result.setDemographicProfile(demographicProfile);
				}
				
				result.setGeneratedPhoneNumber(jsSettings.getString(GENERATED_PHONE));
				result.setRegistrationUrl(jsSettings.getString(REGISTRATION_URL));
				result.setAuthUrl(jsSettings.getString(AUTH_URL));
			}
		}
		return result;	
	}

	/**
	 * Builds an ra[...] query string; for example, a pending-accept mock card 5 and an incoming
	 * issued card 9 give "ra[mc][5]=ACCEPT&ra[ic][9]=DISCARD". Only mock, issued and secure cards
	 * have their own codes here, so every other type is sent as "re".
	 */
	public static String getRevisedArtifactsQuery(final Card[] selectedCards) {
		StringBuffer result = new StringBuffer();
		
		for(int i = 0; i < selectedCards.length; ++i) {
			final BaseCard card = selectedCards[i];
			// The separator goes before every entry except the first, so no trailing "&" appears,
			// and an empty array yields an empty string.
			if(i > 0) 
				result.append('&');
			
			result.append("ra[");
			String type = RE;
			switch(card.getType()) {
			case BaseCard.TYPE_MOCK_CARD: type = MC; 
				break;
			case BaseCard.TYPE_ISSUED_CARD:
			case BaseCard.TYPE_SECURE_CARD: type = IC;
				break;
			}
			
			result.append(type);
			result.append("][").append(card.getHostId()).append("]=");
			String value = (card.getState() == BaseCard.STATE_PENDING_ACCEPT ? ACCEPT : DISCARD);
			result.append(value);
		}
		
		return result.toString();
	}

	/**
	 * Artifacts which are not either accepted or declined should be declined
	 * 
	 * @param pendingCards
	 * @param query
	 */
	public static void appendRevisedArtifacts(final List<Card> pendingCards, List<NameValuePair> query) {
		// Unlike getRevisedArtifactsQuery, it maps notifications to "no" and photo items to "pi"
		// and adds each card as a separate pair, such as key "ra[no][7]" with value ACCEPT.
		Iterator<Card> it = pendingCards.iterator();
		
		while(it.hasNext()) {
			final Card card = it.next();

			StringBuilder sbKey = new StringBuilder();
			sbKey.append("ra[");
			String type = RE;
			switch(card.getType()) {
			case BaseCard.TYPE_MOCK_CARD: type = MC; 
				break;
			case BaseCard.TYPE_ISSUED_CARD:
			case BaseCard.TYPE_SECURE_CARD: type = IC; 
				break;
			case BaseCard.TYPE_NOTIFICATION: type = NO;
				break;
			case BaseCard.TYPE_PHOTO_CARD: type = PI;
				break;
			default: type = RE;
				break;
			}

			sbKey.append(type);
			sbKey.append("][").append(card.getHostId()).append("]");
			String value = (card.getState() == BaseCard.STATE_PENDING_ACCEPT ? ACCEPT : DISCARD);
			query.add(new BasicNameValuePair(sbKey.toString(), value));
		}
		
	}
	
	/**
	 * Mock cards have no account, expiry or sharing data, so those Card arguments are empty or
	 * false. Flags default to not fast-access and encrypted unless localCards holds values from a
	 * deletion in the same sync.
	 */
	private static void parseAndStoreMockCard(JSONObject jsMockCard, Map<Long, boolean[]> localCards, SyncResult result) {
		try {
			String name = jsMockCard.getString("name");
			String category = jsMockCard.getString("category");
			long cardId = jsMockCard.getLong("id");
			long providerId = jsMockCard.getLongOpt("program_id", 0);
			String frontViewLarge = (String)jsMockCard.remove("front_view");
			String backViewRegular = (String)jsMockCard.remove("back_view");
			boolean isFastAccessCard = false;
			boolean encrypted = true;
			boolean accepted = jsMockCard.getBooleanOpt("accepted", false);
			
			boolean[] local = localCards.get(Long.valueOf(cardId));
			if(null != local) {
				isFastAccessCard = local[0];
				encrypted = local[1];
			}
			
			// accepted=true makes the card pending-accept and counts it as accepted; otherwise it
			// is incoming and counted as new.
			int status = BaseCard.STATE_INCOMING;
			if(accepted) {
				status = BaseCard.STATE_PENDING_ACCEPT;
				result.nAcceptedArtifacts++;
			}else {
				status = BaseCard.STATE_INCOMING;
				result.nNewArtifacts++;
			}

			Card card = new Card(0, 0, name, "", null, isFastAccessCard, true, null, null, status, cardId, providerId, false, null, false, false);
			card.setNotViewed(true);
			// Mock cards pass front and back images but no scan image.
			CardManager.getInstance().addCard(card, frontViewLarge, backViewRegular, null, category);
			
			// Runs after addCard, and only when the preserved flag showed the card was not
			// encrypted.
			if(!encrypted)
				CardManager.getInstance().unprotectCard(card);
		}catch(Exception ex) {
			Log.e(LOGTAG, "Failed to parse mock card", ex);
		}		
	}
	
	/**
	 * Shared by the sync and on-demand paths: cardType picks the subclass and isAutoAccept forces
	 * pending-accept. Any exception is logged and null is returned, so a bad entry never aborts
	 * the caller.
	 */
	private static Card parseAndStoreIssuedCard(JSONObject jsIssuedCard, int cardType, boolean isAutoAccept, Map<Long, boolean[]> localCards, SyncResult result) {
		try {
			String name = jsIssuedCard.getString("name");
			String account = jsIssuedCard.getString("account");
			String category = jsIssuedCard.getString("category");
			long cardId = jsIssuedCard.getLong("id");
			long providerId = jsIssuedCard.getLongOpt("program_id", 0);
			String expDate = jsIssuedCard.getString(EXPIRY_DATE);
			String parentCardHostId = jsIssuedCard.getString("parent_card");
			boolean isSingleUse = jsIssuedCard.getBooleanOpt("single_use", false);
			// The image strings are taken out of the JSON object and passed to addCard as separate
			// arguments.
			String frontViewLarge = (String)jsIssuedCard.remove("front_view");
			String backViewRegular = (String)jsIssuedCard.remove("back_view");
			String barcodeImage = (String)jsIssuedCard.remove("scan_view");
			boolean isShareable = jsIssuedCard.getBooleanOpt("shareable", false);
			boolean isCopyable = jsIssuedCard.getBooleanOpt("copyable", false);
			boolean isTransferable = jsIssuedCard.getBooleanOpt("transferable", false);
			String shareUrl = jsIssuedCard.getString("share_url");
			boolean isAccepted = jsIssuedCard.getBooleanOpt("accepted", false);
			boolean isSubmitted = jsIssuedCard.getBooleanOpt("settled", false);
			JSONObject jsEarnedReward = jsIssuedCard.getJSONObject(JSON_EARNED_REWARD);
            EarnedReward earnedReward = jsEarnedReward == null ? null : new EarnedReward(jsEarnedReward);

            String punchedImage = (String)jsIssuedCard.remove("punched_image");
            String unPunchedImage = (String)jsIssuedCard.remove("unpunched_image");
			
			Date cardExpiryDate = null;
			if(StringUtils.hasLength(expDate)) {
				cardExpiryDate = DateUtils.parseHttpDate(expDate);
			}
			
			boolean isFastAccessCard = false;
			boolean encrypted = true;

			boolean[] local = localCards.get(Long.valueOf(cardId));
			if(null != local) {
				isFastAccessCard = local[0];
				encrypted = local[1];
			}
			
			int status = BaseCard.STATE_INCOMING;
			// With isAutoAccept true the host's accepted flag is irrelevant; for example,
			// on-demand rewards are always pending-accept and counted in nAcceptedArtifacts.
			if(isAutoAccept || isAccepted) {
				status = BaseCard.STATE_PENDING_ACCEPT;
				result.nAcceptedArtifacts++;
			}else {
				status = BaseCard.STATE_INCOMING;
				result.nNewArtifacts++;
			}
			
			Card card = new Card(0, 0, name, account, null, isFastAccessCard, true, cardExpiryDate, null, status, cardId, providerId, isShareable, shareUrl, isCopyable, isTransferable);
			
			// The plain Card only carries the parsed values. It is wrapped into a Reward, a
			// Notification or, for every other type, an IssuedCard, and the wrapper is what gets
			// stored and returned.
			if(cardType == BaseCard.TYPE_REWARD) {
				Reward rewardCard = new Reward(card);
				rewardCard.setSingleUse(isSingleUse);
                rewardCard.setEarnedReward(earnedReward);
                card = rewardCard;
			} else if (cardType == BaseCard.TYPE_NOTIFICATION) {
				Notification notificationCard = new Notification(card);
				notificationCard.setSettled(isSubmitted);
				card = notificationCard;
			} else {
				card = new IssuedCard(card);
			}
			// parent_card may be missing, empty or the literal text "null", and all three give 0,
			// while "42" gives 42. A non-numeric value throws and lands in the catch.
			boolean isValidParentCardHostId = (StringUtils.hasLength(parentCardHostId) && !"null".equals(parentCardHostId)) ? true : false;
			card.setParentCardHostId(isValidParentCardHostId ? Long.parseLong(parentCardHostId) : 0L);
			card.setNotViewed(true);
			// Unlike the mock path, this addCard overload also receives the scan image and the
			// punched and unpunched images.
			CardManager.getInstance().addCard(card, frontViewLarge, backViewRegular, barcodeImage, category, punchedImage, unPunchedImage);
			if(!encrypted)
				CardManager.getInstance().unprotectCard(card);
			
			// Supplements are applied after the card is stored, using the wrapper's type and the
			// card's host state; category, name and share fields are passed empty.
			parseAndUpdateSupplements(cardId, card.getType(), jsIssuedCard.getJSONObject(SUPPLEMENTS), jsIssuedCard.getString(CARD_HOST_STATE), null, null, false, null, null, null);

			return card;
		}catch(Exception ex) {
			Log.e(LOGTAG, "Failed to parse mock card", ex);
		}
		return null;
	}

	/**
	 * Example: a 720x1280 display with density 2.0 gives nMinDim 720, nMaxDim 1080 after the cap,
	 * and a 200-pixel bar (100*2.0+0.5 truncated), so scan_height is 880 and scan_width is 720.
	 */
	public static void addCardDimensionsParams(List<NameValuePair> query, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Both sides are capped at 1080 pixels and taken as shorter and longer side, so the values
		// do not depend on orientation.
		int nMinDim = Math.min(1080, Math.min(display.getWidth(), display.getHeight()));
		int nMaxDim = Math.min(1080, Math.max(display.getWidth(), display.getHeight()));

		// Reserves 100 density-independent pixels, converted to pixels and rounded, from the long
		// side.
		int nMenuBarMeasure = (int) (100.0f * scale + 0.5f);

		String value = Integer.toString(nMaxDim - nMenuBarMeasure);
		query.add(new BasicNameValuePair("scan_height", value));
		
		value = Integer.toString(nMinDim);
		query.add(new BasicNameValuePair("scan_width", value));
	}
	
	/**
	 * Each id becomes a key such as "ad[12]" with an empty value; the id lives in the key, not in
	 * the value.
	 */
	public static void appendAutoDiscardIds(long[] discardCardsIds, List<NameValuePair> query) {
		for(int i = 0; i < discardCardsIds.length; ++i) {
			query.add(new BasicNameValuePair("ad[" + discardCardsIds[i] + "]", ""));
		}		
	}
	
	/**
	 * Each id becomes a key such as "iw[mc][12]" with an empty value, added in the fixed order
	 * mock, ic, alerts, rewards, notifications, photo items. No array may be null, since each
	 * length is read.
	 */
	public static void appendInWalletIds(long[] inWalletMockCards, long[] inWalletProtectedCards, 
		long[] inWalletAlerts, long[] inWalletRewards, long[] inWalletNotifications, long[] inWalletPhotoItems, List<NameValuePair> out) {
		int i;
		for(i = 0; i < inWalletMockCards.length; ++i) {
			out.add(new BasicNameValuePair("iw[mc][" + inWalletMockCards[i] + "]", ""));
		}
		for(i = 0; i < inWalletProtectedCards.length; ++i) {
			out.add(new BasicNameValuePair("iw[ic][" + inWalletProtectedCards[i] + "]", ""));
		}
		for(i = 0; i < inWalletAlerts.length; ++i) {
			out.add(new BasicNameValuePair("iw[al][" + inWalletAlerts[i] + "]", ""));
		}
		appendInWalletRewardIds(inWalletRewards, out);
		for(i = 0; i < inWalletNotifications.length; ++i) {
			out.add(new BasicNameValuePair("iw[no][" + inWalletNotifications[i] + "]", ""));
		}	
		for(i = 0; i < inWalletPhotoItems.length; ++i) {
			out.add(new BasicNameValuePair("iw[" + PI + "][" + inWalletPhotoItems[i] + "]", ""));
		}	
	}
	
	/**
	 * Public so reward ids can also be reported on their own, with the same "iw[re][id]" keys.
	 */
	public static void appendInWalletRewardIds(long[] inWalletRewards, List<NameValuePair> out) {
		for(int i = 0; i < inWalletRewards.length; ++i) {
			out.add(new BasicNameValuePair("iw[re][" + inWalletRewards[i] + "]", ""));
		}			
	}
	
	/**
	 * Each answer is sent under "demographic_profile[fieldName]", in list order.
	 */
	public static void appendDemographicProfileFields(List<DemographicProfile.DemographicField> fields, List<NameValuePair> query) {
		for(int i = 0; i < fields.size(); ++i) {
			DemographicProfile.DemographicField field = fields.get(i);
			query.add(new BasicNameValuePair("demographic_profile[" + field.getFieldName() + "]", field.getAnswer()));

		}
	}

	/**
	 * Reads the app's local form through the WebLink JSON constructor, unlike parseWebLinks, which
	 * reads the host's field names; returns null for a missing or empty array.
	 */
	public static WebLink[] parseLocalWebLinks(JSONObject json, String tag) {
		WebLink[] linkList = null;
		JSONArray jsWebLinks = json.getJSONArray(tag);
		if(jsWebLinks != null && jsWebLinks.length() > 0) {
			linkList = new WebLink[jsWebLinks.length()];
			for(int i = 0; i < linkList.length; ++i) {
				linkList[i] = new WebLink(jsWebLinks.getJSONObject(i));
			}
		}
		
		return linkList;
	}
	
	/**
	 * A missing type defaults to TYPE_TEXT; a type matching neither case leaves that array slot
	 * null.
	 */
	public static BaseInfoField[] parseLocalInfoFields(JSONObject json) {
		JSONArray jsInfoFields = json.getJSONArray(JSON_INFO_FIELDS);
		BaseInfoField[] infoFields = null;
		if(jsInfoFields != null && jsInfoFields.length() > 0) {
			infoFields = new BaseInfoField[jsInfoFields.length()];
			for(int i = 0; i < infoFields.length; ++i) {
				JSONObject js = jsInfoFields.getJSONObject(i);
				
				switch(js.getIntOpt("type", BaseInfoField.TYPE_TEXT)) {
				case BaseInfoField.TYPE_TEXT:
					infoFields[i] = new TextInfoField(js);
					break;
				case BaseInfoField.TYPE_IMAGE:
					infoFields[i] = new ImageInfoField(js);
					break;
				}
			}
		}
		
		return infoFields;
	}
	
	/**
	 * Writes nothing for a null array, so the key stays absent; the array is stored under the same
	 * key parseLocalInfoFields reads.
	 */
	public static void infoFieldsToJson(JSONObject json, BaseInfoField[] infoFields) {
		if(null != infoFields) {
			JSONArray jsInfoFields = new JSONArray();
			for(int i = 0; i < infoFields.length; ++i)
				jsInfoFields.put(infoFields[i].toJSON());
		
			json.put(JSON_INFO_FIELDS, jsInfoFields);
		}
	}
	
	/**
	 * Pairs with parseLocalWebLinks under the same tag; a null array writes no key.
	 */
	public static void webLinksToJson(JSONObject json, WebLink[] webLinks, String tag) {
		if(null != webLinks) {
			JSONArray jsWeblinks = new JSONArray();
			for(int i = 0; i < webLinks.length; ++i) {
				jsWeblinks.put(webLinks[i].toJSON());
			}
			json.put(tag, jsWeblinks);
		}
	}
	
	public static List<NameValuePair> parseDemographicEnumValues(JSONObject json) {
		return parseDemographicEnumValues(json, false);
	}
	
	/**
	 * Reads "states" when enumerateStates is true, else "enum_values". Only two-element arrays
	 * become pairs; for example, ["CA","California"] gives name CA and value California. Other
	 * entries are skipped, and a missing array gives an empty list, never null.
	 */
	public static List<NameValuePair> parseDemographicEnumValues(JSONObject json, boolean enumerateStates) {
		List<NameValuePair> enumValues = new ArrayList<NameValuePair>();

		JSONArray jsEnumValues = json.getJSONArray(enumerateStates ? "states" : "enum_values");
		if (null != jsEnumValues) {
			for (int j = 0; j < jsEnumValues.length(); ++j) {
				Object enumObj = jsEnumValues.get(j);
				if (enumObj instanceof JSONArray) {
					JSONArray valuePair = (JSONArray)enumObj;
					if (valuePair.length() == 2)
						enumValues.add(new BasicNameValuePair(valuePair.getString(0), valuePair.getString(1)));
				}
			}
		}		
		return enumValues;
	}	
}
