/*
 * BaseCard carries a card's data: local and host ids, program, parent host id, category, name,
 * number, sharing and access flags, state, type and four image ids. toJSON writes every field
 * except id, isNotViewed and the expiry cache under short keys, then passes the object to the
 * toJSONInternal hook so subclasses can add keys. fromJSON reads the same keys back, with defaults
 * for most of them. hasParent and delete reach other objects through the CardManager singleton.
 * isExpired caches a true result, while isAboutToExpire is worked out on every call.
 */
package com.synovan.walgo.domain;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.dao.ImageDao;
import com.synovan.walgo.utils.StringUtils;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.util.Date;
import java.util.TimeZone;

import org.json.me.JSONException;
import org.json.me.JSONObject;

/**
 * Represents a logical bank or loyalty card.
 * <p/>
 * Supported card types: mock cards, issued cards, rewards, child groups, secure cards, photo cards and notifications.
 */
public class BaseCard implements PersistentObject {

    /**
     * Not written by toJSON or read by fromJSON; only constructors and setId set it.
     */
    private long id;
    private long hostId;
    private long programId;

    /**
     * Id of the parent card to which the reward was issued. 0 for base cards.
     */
    private long parentCardHostId;

    /**
     * Category of the card.
     */
    private long category;

    /**
     * Name of the card
     */
    private String name;

    /**
     * Card Number
     */
    private String number;

    /**
     * Card expiration date
     */
    private Date expirationDate;

    private boolean fastAccessCard;

    /**
     * Defaults to true here, and fromJSON uses the same default when the key is missing.
     */
    private boolean encrypted = true;

    private boolean shareable;

    /**
     * Any non-empty value makes isShareable return true, even when shareable is false.
     */
    private String shareUrl;

    private boolean copyable;

    private boolean transferable;

    private boolean suspended;

    /**
     * Card state
     */
    private int state = STATE_ACTIVE;

    /**
     * TRUE - the card has not been viewed yet
     */
    private boolean isNotViewed;

    /**
     * Stays TYPE_MOCK_CARD unless the byte constructor, setType or fromJSON changes it.
     */
    private byte type = TYPE_MOCK_CARD;

    public static final byte TYPE_MOCK_CARD = 1;
    public static final byte TYPE_ISSUED_CARD = 2;
    public static final byte TYPE_REWARD = 4;
    public static final byte TYPE_CHILD_GROUP = 5;
    public static final byte TYPE_SECURE_CARD = 6;
    public static final byte TYPE_PHOTO_CARD = 7;
    public static final byte TYPE_NOTIFICATION = 8;
    public static final byte TYPE_ANY = 100;

    public static final int STATE_ANY = 100;

    public static final int STATE_ACTIVE = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_PENDING_ACCEPT = 3;
    public static final int STATE_PENDING_DISCARD = 4;


    /**
     * Seven days is 604,800,000 ms. That fits in int (maximum 2,147,483,647), so the int product
     * does not overflow before widening to long.
     */
    private static final long EXPIRATION_WARNING_INTERVAL_MILLIS = 1000 * 60 * 60 * 24 * 7;

    // Raw time zone offset, read once when the class is loaded
    private static final int timeZoneOffset = TimeZone.getDefault().getRawOffset();

    /**
     * Written only by isExpired and never reset, so it stays true once set.
     */
    private volatile boolean expired;

    // image local ids for front/back side of card, small image, barcode image
    private long frontImageId = 0;
    /**
     * Like the others here, 0 is both the default when a JSON key is missing and the value after
     * delete.
     */
    private long backImageId = 0;
    private long smallImageId = 0;
    private long barcodeImageId = 0;

    /**
     * Json property names
     */
    public static final String JSON_TYPE = "type";
    /**
     * toJSON and fromJSON must use the same key strings, or stored JSON is no longer read back.
     * Subclasses can use the protected keys in toJSONInternal.
     */
    protected static final String JSON_CATEGORY = "category";
    protected static final String JSON_NAME = "name";
    protected static final String JSON_NUMBER = "num";
    protected static final String JSON_ENCRYPTED = "enc";
    protected static final String JSON_EXPIRATION_DATE = "exp";
    protected static final String JSON_FAST_ACCESS_CARD = "fastAcc";
    protected static final String JSON_SHAREABLE = "shareable";
    protected static final String JSON_SHARE_URL = "shareUrl";
    protected static final String JSON_COPYABLE = "copyable";
    protected static final String JSON_TRANSFERABLE = "transferable";
    protected static final String JSON_SUSPENDED = "suspended";
    protected static final String JSON_HOSTID = "id";
    protected static final String JSON_PROGRAM_ID = "progId";
    protected static final String JSON_STATE = "state";
    protected static final String JSON_SMALL_IMAGE_ID = "imgSmall";
    protected static final String JSON_FRONT_IMAGE_ID = "imgFront";
    protected static final String JSON_BACK_IMAGE_ID = "imgBack";
    protected static final String JSON_BARCODE_IMAGE_ID = "imgBarcode";
    protected static final String JSON_PARENT_HOSTID = "pId";

    /**
     * Every field other than type keeps its default.
     */
    public BaseCard(byte type) {
        setType(type);
    }

    /**
     * Leaves type at TYPE_MOCK_CARD and the image and parent ids at 0.
     */
    protected BaseCard(long id, long category, String name, String number, boolean fastAccessCard, boolean encrypted, Date expirationDate, int state, long hostId, long programId, boolean shareable, String shareUrl, boolean copyable, boolean transferable) {
        this.id = id;
        this.category = category;
        this.name = name;
        this.number = number;
        this.fastAccessCard = fastAccessCard;
        this.encrypted = encrypted;
        this.expirationDate = expirationDate;
        this.state = state;
        this.hostId = hostId;
        this.programId = programId;
        this.shareable = shareable;
        this.shareUrl = shareUrl;
        this.copyable = copyable;
        this.transferable = transferable;
    }

    /**
     * The copy does not take type, suspended, isNotViewed or the cached expiry, so a copy starts
     * with the type set by the caller or the default.
     */
    public BaseCard(BaseCard base) {
        // The expirationDate reference is shared rather than cloned, so mutating that Date through
        // one card changes the other.
        this(base.id, base.category, base.name, base.number, base.fastAccessCard, base.encrypted, base.expirationDate, base.state, base.hostId, base.programId, base.shareable, base.shareUrl, base.copyable, base.transferable
        );
        smallImageId = base.smallImageId;
        frontImageId = base.frontImageId;
        backImageId = base.backImageId;
        barcodeImageId = base.barcodeImageId;
        parentCardHostId = base.parentCardHostId;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Also true when a parent exists but is in a state other than active or pending accept.
     */
    public boolean isStandalone() {
        return !hasParent();
    }

    /**
     * An id of 0 or less returns false without a lookup. Otherwise CardManager must be available
     * to find the parent. A parent in the incoming or pending-discard state counts as no parent.
     */
    public boolean hasParent() {
        boolean result = false;
        if (parentCardHostId > 0) {
            Card parent = CardManager.getInstance().getParent(this);
            if (parent != null && (parent.getState() == BaseCard.STATE_ACTIVE || parent.getState() == BaseCard.STATE_PENDING_ACCEPT)) {
                result = true;
            }
        }
        return result;
    }

    public long getParentCardHostId() {
        return parentCardHostId;
    }

    public void setParentCardHostId(long parentCardHostId) {
        this.parentCardHostId = parentCardHostId;
    }

    public long getCategory() {
        return category;
    }

    public void setCategory(long category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isFastAccessCard() {
        return fastAccessCard;
    }

    public void setFastAccessCard(boolean fastAccessCard) {
        this.fastAccessCard = fastAccessCard;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public long getSmallImageId() {
        return smallImageId;
    }

    public void setSmallImageId(long imageId) {
        this.smallImageId = imageId;
    }

    public long getFrontImageId() {
        return frontImageId;
    }

    public void setFrontImageId(long imageId) {
        this.frontImageId = imageId;
    }

    public long getBackImageId() {
        return backImageId;
    }

    public void setBackImageId(long imageId) {
        this.backImageId = imageId;
    }

    public long getBarcodeImageId() {
        return barcodeImageId;
    }

    public void setBarcodeImageId(long barcodeImageId) {
        this.barcodeImageId = barcodeImageId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setHostId(long id) {
        this.hostId = id;
    }

    public long getHostId() {
        return hostId;
    }

    protected void setType(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public void setProgramId(long programId) {
        this.programId = programId;
    }

    public long getProgramId() {
        return programId;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * True when the flag is set or shareUrl has text, so setShareable(false) alone does not make a
     * card with a URL unshareable.
     */
    public boolean isShareable() {
        return shareable || StringUtils.hasLength(shareUrl);
    }

    public boolean isCopyable() {
        return copyable;
    }

    public boolean isTransferable() {
        return transferable;
    }

    /**
     * Keeps the leading dot: "com.synovan.walgo.domain.BaseCard@2a" becomes ".BaseCard@2a".
     */
    public String toString() {
        String s = super.toString();
        int idx = s.lastIndexOf('.');
        if (idx >= 0) {
            s = s.substring(idx);
        }

        StringBuilder sb = new StringBuilder(64);
        sb.append(s).
                append(":id=").append(id).
                append(":hostId=").append(hostId).
                append(",name=").append(name).
                append(",programId=").append(programId).
                append(",parentHostId=").append(parentCardHostId);

        return sb.toString();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // A JSONException from any put or from the subclass hook is rethrown as
        // WalletRuntimeException, so callers need not declare it.
        try {
            json.put(JSON_CATEGORY, getCategory());
            json.put(JSON_NAME, getName());
            json.put(JSON_NUMBER, getNumber());
            json.put(JSON_HOSTID, getHostId());
            json.put(JSON_PROGRAM_ID, getProgramId());
            json.put(JSON_STATE, getState());
            json.put(JSON_TYPE, getType());
            json.put(JSON_SMALL_IMAGE_ID, getSmallImageId());
            json.put(JSON_FRONT_IMAGE_ID, getFrontImageId());
            json.put(JSON_BACK_IMAGE_ID, getBackImageId());
            json.put(JSON_BARCODE_IMAGE_ID, getBarcodeImageId());
            json.put(JSON_FAST_ACCESS_CARD, isFastAccessCard());
            json.put(JSON_ENCRYPTED, isEncrypted());
            json.put(JSON_SHAREABLE, shareable);
            json.put(JSON_SHARE_URL, shareUrl);
            json.put(JSON_COPYABLE, copyable);
            json.put(JSON_TRANSFERABLE, transferable);
            // The raw shareable flag is written above, not isShareable(), so reading the JSON back
            // gives the same flag and URL.
            json.put(JSON_PARENT_HOSTID, getParentCardHostId());
            json.put(JSON_SUSPENDED, suspended);
            if (getExpirationDate() != null) {
                json.put(JSON_EXPIRATION_DATE, getExpirationDate().getTime());
            }

            // The hook runs last and gets the filled object, so a subclass can add keys or
            // overwrite the base ones.
            return toJSONInternal(json);
        } catch (JSONException e) {
            throw new WalletRuntimeException("Failed to serialise BaseCard to JSON", e);
        }
    }

    /**
     * Deserialise properties from the specified json object into this object
     *
     * @param json JSON objects containing serialised data for the BaseCard
     */
    public void fromJSON(JSONObject json) throws JSONException {
        // 0 when missing, which makes hasParent false without a lookup.
        parentCardHostId = json.getLongOpt(JSON_PARENT_HOSTID, 0);

        // category, name, number and hostId are read without defaults, unlike the Opt reads around
        // them.
        category = json.getLong(JSON_CATEGORY);
        name = json.getString(JSON_NAME);
        number = json.getString(JSON_NUMBER);
        hostId = json.getLong(JSON_HOSTID);
        programId = json.getLongOpt(JSON_PROGRAM_ID, 0);
        state = json.getIntOpt(JSON_STATE, BaseCard.STATE_ACTIVE);
        // The int is narrowed to byte, so a stored 200 would become -56. All the TYPE constants,
        // including TYPE_ANY 100, fit.
        type = (byte) json.getIntOpt(JSON_TYPE, TYPE_MOCK_CARD);
        smallImageId = json.getIntOpt(JSON_SMALL_IMAGE_ID, 0);
        frontImageId = json.getIntOpt(JSON_FRONT_IMAGE_ID, 0);
        backImageId = json.getIntOpt(JSON_BACK_IMAGE_ID, 0);
        barcodeImageId = json.getIntOpt(JSON_BARCODE_IMAGE_ID, 0);
        fastAccessCard = json.getBooleanOpt(JSON_FAST_ACCESS_CARD, false);
        // Defaults to true, matching the field initialiser.
        encrypted = json.getBooleanOpt(JSON_ENCRYPTED, true);
        shareable = json.getBooleanOpt(JSON_SHAREABLE, false);
        shareUrl = json.getString(JSON_SHARE_URL);
        copyable = json.getBooleanOpt(JSON_COPYABLE, false);
        transferable = json.getBooleanOpt(JSON_TRANSFERABLE, false);
        suspended = json.getBooleanOpt(JSON_SUSPENDED, false);

        // Read back as text and parsed. A null string leaves any earlier expirationDate in place,
        // and non-numeric text throws NumberFormatException.
        String expDate = json.getString(JSON_EXPIRATION_DATE);
        if (expDate != null) {
            expirationDate = new Date(Long.parseLong(expDate));
        }
    }

    /**
     * Deletes the images associated with this card and resets their ids.
     */
    public void delete() {
        // All four ids are passed to deleteImage, including any that are already 0.
        ImageDao imageDao = CardManager.getInstance().getImageDao();
        imageDao.deleteImage(getSmallImageId());
        imageDao.deleteImage(getFrontImageId());
        imageDao.deleteImage(getBackImageId());
        imageDao.deleteImage(getBarcodeImageId());

        // The ids are zeroed after the deletes, so toJSON no longer refers to the removed images.
        // The card's other fields are untouched.
        smallImageId = 0;
        frontImageId = 0;
        backImageId = 0;
        barcodeImageId = 0;
    }

    /**
     * The base version returns the object unchanged. Overrides may throw JSONException, which
     * toJSON wraps.
     */
    protected JSONObject toJSONInternal(JSONObject json) throws JSONException {
        return json;
    }

    public void setShareable(boolean shareable) {
        this.shareable = shareable;
    }

    public void setCopyable(boolean copyable) {
        this.copyable = copyable;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Return the flag indicating whether or not this card has expired.
     * Cards without an expiration date never expire
     *
     * @return true if this card has expired, false otherwise.
     */
    public boolean isExpired() {
        // Adds the raw zone offset to the clock and allows 24 hours. With an offset of -5h, a card
        // dated T reports expired once the clock passes T+29h.
        boolean result = false;

        if (getExpirationDate() != null) {
            // Once the card is expired, it will always be marked as expired, don't bother
            // re-calculating the expiration date
            if (this.expired) {
                result = true;
            } else {
                // 24 hour grace period past the expiration date
                result = (System.currentTimeMillis() + timeZoneOffset) > (getExpirationDate().getTime() + 24 * 60 * 60 * 1000);
                // Only true is lasting; false is worked out again on the next call.
                this.expired = result;
            }
        }
        return result;
    }

    /**
     * Return flag indicating whether or not this card is about to expire. A card is deemed "about to expire"
     * if it has an expiration date less than 1 week in the future.
     *
     * @return true if the card is about to expire
     */
    public boolean isAboutToExpire() {
        Date expirationDate = getExpirationDate();

        // No zone offset and no grace period, and nothing is cached. A date already past gives a
        // negative difference, so it also counts. Example: two days ago gives -172,800,000 <
        // 604,800,000, so true.
        return expirationDate != null && expirationDate.getTime() - System.currentTimeMillis() < EXPIRATION_WARNING_INTERVAL_MILLIS;
    }

    public boolean isNotViewed() {
        return isNotViewed;
    }

    public void setNotViewed(boolean isNotViewed) {
        this.isNotViewed = isNotViewed;
    }
}
