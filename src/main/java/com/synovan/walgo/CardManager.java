/*
 * Keeps the app's wallet in memory as one shared instance. When the instance is built, the card
 * list, the alert list and a category map are filled from the DAOs, and each add, update and
 * delete is then written through to the DAOs as well. Most card operations lock the card list,
 * find an entry by host id and type, write through the card or image DAO, then notify registered
 * listeners; soft references hold the listeners, so a cleared one is skipped. Images arrive as
 * bitmaps or Base64 strings, are stored through the image DAO and linked from cards by id, and a
 * small thumbnail bitmap is also kept on the card. Issued cards act as parents: deleting,
 * protecting or changing fast access on one is carried to its in-wallet reward and notification
 * children. The manager also tracks the server's card total, which is never allowed below the
 * number of cards pending accept or discard.
 */
package com.synovan.walgo;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.synovan.walgo.dao.AlertDao;
import com.synovan.walgo.dao.CardDao;
import com.synovan.walgo.dao.CategoryDao;
import com.synovan.walgo.dao.ImageDao;
import com.synovan.walgo.dao.impl.AlertDaoImpl;
import com.synovan.walgo.dao.impl.CardDaoImpl;
import com.synovan.walgo.dao.impl.CategoryDaoImpl;
import com.synovan.walgo.dao.impl.ImageDaoImpl;
import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.domain.AnimationFrame;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.BaseInfoField;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Category;
import com.synovan.walgo.domain.DynamicDisplaysInfo;
import com.synovan.walgo.domain.EarnedReward;
import com.synovan.walgo.domain.ImageInfoField;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.domain.Notification;
import com.synovan.walgo.domain.PhotoCard;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.domain.WebLink;
import com.synovan.walgo.utils.ActivityUtil;
import com.synovan.walgo.utils.ImageUtils;
import com.synovan.walgo.utils.StringUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class CardManager {

	private static final String LOGTAG = "CardManager";

	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built manager
	 * to other threads.
	 */
	private static volatile CardManager INSTANCE;

	/**
	 * Cache of every loaded card, in any state. Its monitor is the main lock: most card reads and
	 * writes synchronize on it, and the private helpers that scan it expect the caller to hold it.
	 */
	private final List<Card> baseCards = Collections
			.synchronizedList(new ArrayList<Card>());

	/**
	 * Cache of alerts. It is guarded by its own monitor rather than the card lock, and is matched
	 * by host id alone.
	 */
	private final List<Alert> alerts = Collections.synchronizedList(new ArrayList<Alert>());
    
    /**
     * Keyed by the id the cards store as their category (host id when loaded or added from the
     * server, a locally chosen id otherwise), so getCategory can resolve a card's category value
     * directly.
     */
    private final Map<Long, Category> categories = Collections.synchronizedMap(new HashMap<Long, Category>());
	private final CategoryDao categoryDao = new CategoryDaoImpl();
	
	private final CardDao cardDao = new CardDaoImpl();
	
	private final ImageDao imageDao = new ImageDaoImpl();
	
	private final AlertDao alertDao = new AlertDaoImpl();

	/**
	 * Soft references let a listener be reclaimed without unregistering; notification loops skip
	 * entries whose referent is gone, but those entries stay in the list.
	 */
	private final List<SoftReference<CardChangeListener>> cardChangeListeners = Collections
			.synchronizedList(new ArrayList<SoftReference<CardChangeListener>>());
	
	private final List<SoftReference<AlertChangeListener>> alertChangeListeners = Collections
			.synchronizedList(new ArrayList<SoftReference<AlertChangeListener>>());
	
	/**
	 * Only written by doSetTotalAvailable, which raises the value to the pending count when
	 * needed. For example, a stored 3 with 5 pending cards becomes 5.
	 */
	private int totalAvailableOnServer;
	
	/**
	 * Order matters here: the total is set while the card list is still empty, so the pending
	 * count is 0 and the stored setting is used as is. Categories are then loaded before the cards
	 * so category ids resolve once cards are present.
	 */
	private CardManager() {
		doSetTotalAvailable(ApplicationSettings.getInstance().getTotalAvailable());
		loadCategories();
		
		reloadAllCards();
	}
	
	/**
	 * Double-checked locking: the unsynchronized first check avoids the lock after creation, and
	 * the second check inside the lock stops two threads from each building a manager, which would
	 * load all data twice.
	 */
	public static CardManager getInstance() {
		if (INSTANCE == null) {
			synchronized(CardManager.class) {
				if (INSTANCE == null) {
					INSTANCE = new CardManager();
				}
			}
		}
		
		return INSTANCE;
	}
	
	/**
	 * Drops the shared instance; the next getInstance builds a fresh manager that reloads
	 * everything from the DAOs. Listeners registered on the old instance are not carried over.
	 */
	public static void clear() {
		INSTANCE = null;
	}
	
	public void reload() {
		reloadAllCards();
	}
	
	/**
	 * Rebuilds both caches from the DAOs under the card lock, so readers never see a half-filled
	 * card list. The expiry pass runs before listeners hear cardsReloaded, so their first view
	 * already reflects it.
	 */
	private void reloadAllCards() {
		synchronized (baseCards) {
			Log.d(LOGTAG, "reloadAllCards()");

			baseCards.clear();
			
			// Load alerts
			alerts.clear();
			List<Alert> alertsToAdd = alertDao.getAlerts();
			alerts.addAll(alertsToAdd);
			Log.d(LOGTAG, "Loaded alerts: " + alerts);
			
			List<Card> loadedCards = cardDao.loadAll();
			baseCards.addAll(loadedCards);
			
			removeExpiredCards();
			
			for (int i = 0; i < cardChangeListeners.size(); i++) {
				CardChangeListener listener = cardChangeListeners.get(i).get();
				if (listener != null) {
					listener.cardsReloaded();
				}
			}
		}
	}
	
	/**
	 * Expired active rewards and notifications, and rewards used more than a day ago, are only
	 * moved to state 4 in memory; this method makes no card DAO call.
	 */
	public void removeExpiredCards() {
		synchronized(baseCards) {
			for (BaseCard card : this.baseCards) {
				boolean deleteCard = false;
				
				// Active rewards (4) and notifications (8)
				if ((card.getType() == 4
						|| card.getType() == 8)
						&& card.getState() == 1) {
					
					if (card.isExpired()) {
						// Card is expired. Delete it.
						deleteCard = true;
						Log.d(LOGTAG, "Deleting expired card: " + card);
					} else if (card.getType() == 4 && card.getState() == 1) {
						Reward r = (Reward) card;
						// Used rewards are removed one day after use
						if (r.isUsed() && System.currentTimeMillis() - r.getUsedTimestamp() > 86400000L) {
							Log.d(LOGTAG, "Deleting used reward: " + r);
							deleteCard = true;
						}
					}
				}
				
				if (deleteCard) {
					card.setState(4);
				}
			}
		}
		
		// Remove expired alerts
		List<Alert> alertsToDelete = new ArrayList<Alert>();
		synchronized (alerts) {
			for (Alert alert : alerts) {
				if (alert.isExpired()) {
					alertsToDelete.add(alert);
				}
			}
		}
		for (Alert alert : alertsToDelete) {
			deleteAlert(alert.getHostId());
		}
	}

	/**
	 * Replaces a card's server-driven extras (dynamic fields, web links, animation frames,
	 * suspension). When name is non-null it also refreshes name, category, expiry, sharing and a
	 * reward's earned reward. A null name leaves those fields untouched.
	 */
	public void updateSupplements(long hostId, byte cardType, DynamicDisplaysInfo dynamicFields,
			WebLink[] webLinks, AnimationFrame[] animFrames, boolean suspended, String category, String name, boolean shareable, String shareUrl, Date expDate, EarnedReward earnedReward) {
		
		synchronized (baseCards) {
			int idx = -1;
			// Without a type, the first issued card, notification or reward with this host id is
			// chosen, so list order decides which one wins if several types share the id.
			if (cardType <= 0) {
				Log.d(LOGTAG, "updateSupplements() type not provided. hostId=" + hostId);
				for (int i = 0; i < baseCards.size(); i++) {
					BaseCard bc = baseCards.get(i);
					
					byte type = bc.getType();
					if (type == BaseCard.TYPE_ISSUED_CARD || type == BaseCard.TYPE_NOTIFICATION
							|| type == BaseCard.TYPE_REWARD) {
						if (bc.getHostId() == hostId) {
							// Here: match
							idx = i;
							break;
						}
					}
				}
			} else {
				Log.d(LOGTAG, "updateSupplements() type provided. hostId=" + hostId
						+ " type=" + cardType);
				idx = findCardIdxInCache(hostId, cardType);
			}
			
			// An unknown card is logged and ignored; nothing is saved for the new frames in that
			// case.
			if (idx < 0) {
				Log.w(LOGTAG, "updateSupplements() for nonexistent card. hostId=" + hostId);
				return;
			}
			
			IssuedCard ic = (IssuedCard) baseCards.get(idx);
			Log.d(LOGTAG, "updateSupplements() card found. hostId=" + ic.getHostId() + " type=" + ic.getType());
			
			// Old info fields, links and frame images are removed before the new ones are saved.
			// Otherwise the stored images of the previous frames would stay in the image store
			// with no card pointing to them.
			ic.deleteInfoFields();
			ic.deleteWebLinks();

			deleteAuthAnimationFrames(ic);
			saveAuthAnimationFrames(animFrames);
			ic.setAuthAnimationFrames(animFrames);
			
			ic.setDynamicDisplaysInfo(dynamicFields);
			ic.setWebLinks(webLinks);
			ic.setSuspended(suspended);
			
			if (name != null) {
				ic.setName(name);
				
				// Category names map to ids, and an unseen name creates a new category entry as a
				// side effect.
				long categoryId = doAddCategoryIfDoesNotExist(category);
				ic.setCategory(categoryId);
				ic.setExpirationDate(expDate);
				ic.setShareable(shareable);
				ic.setShareUrl(shareUrl);
				
				if (earnedReward != null && ic instanceof Reward) {
					((Reward) ic).setEarnedReward(earnedReward);
				}
			}
			
			// Persists the changed card and sends cardUpdated to listeners.
			updateCard(ic);
		}
	}

	// Saves the frame images and stores their IDs in the frames
	private void saveAuthAnimationFrames(AnimationFrame[] animFrames) {
		// Each frame image is saved unencrypted, regardless of the card's encryption flag, and the
		// returned id is written back into the same frame object, so callers see the ids
		// afterward.
		if (animFrames == null || animFrames.length == 0) {
			// no frames
			return;
		}
		
		for (int i = 0; i < animFrames.length; i++) {
			Bitmap img = animFrames[i].getImage();
			long imgId = imageDao.saveImage(img, false);
			animFrames[i].setImageId( imgId );
		}
	}

	/**
	 * Deletes each frame's stored image by id and clears the card's frame array. A card with no
	 * frames is left unchanged.
	 */
	private void deleteAuthAnimationFrames(IssuedCard card) {
		AnimationFrame[] animFrames = card.getAuthAnimationFrames();
		if (animFrames == null || animFrames.length == 0) {
			// no frames
			return;
		}
		
		for (int i = 0; i < animFrames.length; i++) {
			long imgId = animFrames[i].getImageId();
			imageDao.deleteImage(imgId);
		}
		
		card.setAuthAnimationFrames(null);
	}

	public void registerCardChangeListener(CardChangeListener listener) {
		cardChangeListeners.add(new SoftReference<CardChangeListener>(listener));
	}

	/**
	 * Matches by identity, not equals, and removes every entry referring to this listener, so
	 * registering the same listener twice is fully undone by one call.
	 */
	public void unregisterCardChangeListener(CardChangeListener listener) {
		ListIterator<SoftReference<CardChangeListener>> iter = cardChangeListeners.listIterator();
		while (iter.hasNext()) {
			SoftReference<CardChangeListener> l = iter.next();
			if (listener == l.get()) {
				iter.remove();
			}
		}
	}
	
	public void registerAlertChangeListener(AlertChangeListener listener) {
		alertChangeListeners.add(new SoftReference<AlertChangeListener>(listener));
	}

	public void unregisterAlertChangeListener(AlertChangeListener listener) {
		ListIterator<SoftReference<AlertChangeListener>> iter = alertChangeListeners.listIterator();
		while (iter.hasNext()) {
			SoftReference<AlertChangeListener> l = iter.next();
			if (listener == l.get()) {
				iter.remove();
			}
		}
	}
	
	public int getTotalCardsOnServer() {
		return totalAvailableOnServer;
	}

	/**
	 * 
	 * @param totalAvailable total server-side available cards
	 */
	public void setTotalAvailable(int totalAvailable) {
		// Negative totals are clamped to 0 before the pending-count floor is applied. For example,
		// -2 with 1 pending card stores 1.
		totalAvailable = Math.max(0, totalAvailable);

		int total;
		synchronized(baseCards) {
			doSetTotalAvailable(totalAvailable);
			total = this.totalAvailableOnServer;
		}
		
		// The settings write happens after the lock is released and uses the value actually
		// stored, so it includes the pending-count floor.
		ApplicationSettings.getInstance().setTotalAvailable(total);
	}
	
	/**
	 * Expects the card lock to be held, since it scans the card list through the array form of
	 * doGetNumberOfCardsByState.
	 */
	private void doSetTotalAvailable(int totalAvailable) {
		int pendingCount = doGetNumberOfCardsByState(new int[]{BaseCard.STATE_PENDING_ACCEPT, BaseCard.STATE_PENDING_DISCARD});
		
		totalAvailable = pendingCount <= totalAvailable ? totalAvailable : pendingCount;
		this.totalAvailableOnServer = totalAvailable;
	}
	
	/**
	 * Returns the id of the first category whose name equals the argument. Otherwise it creates
	 * one with the largest existing key plus one. For example, keys 2 and 7 with no match give a
	 * new id 8; an empty map gives 1. The new category is written to the DAO before it enters the
	 * map.
	 */
	private long doAddCategoryIfDoesNotExist(String name) {
		long maxCategory = 0;
		
		// Finding category
		Set<Map.Entry<Long, Category>> entrySet = categories.entrySet();
		for (Map.Entry<Long, Category> entry : entrySet) {
			long key = entry.getKey();
			Category c = entry.getValue();
			if (c.getName().equals(name)) {
				return key;
			}
			
			maxCategory = Math.max(maxCategory, key);
		}
		
		// If hasn't returned then does not exist. Add it to map
		maxCategory++;
		Category category = new Category(maxCategory, name);
		categoryDao.addCategory(category);
		categories.put(new Long(maxCategory), category);
		return maxCategory;
	}
	
	/**
	 * Keyed by the server host id. A new id adds a category. A changed name rebuilds the category
	 * with its existing local id so the DAO update hits the same row. An identical name does
	 * nothing.
	 */
	public void addUpdateCategory(long hostId, String name) {
		synchronized (baseCards) {
			Long key = new Long(hostId);
			Category c = categories.get(key);
			if (c == null) {
				c = new Category(hostId, name);
				categoryDao.addCategory(c);
				categories.put(key, c);
			} else if (!c.getName().equals(name)) {
				c = new Category(c.getId(), hostId, name);
				categoryDao.updateCategory(c);
				categories.put(key, c);
			}
		}
	}

	/**
	 * Runs only from the constructor, before any card is loaded, and keys each category by its
	 * host id.
	 */
	private void loadCategories() {
		List<Category> loadedCategories = categoryDao.getAll();
		for (Category c : loadedCategories) {
			categories.put(new Long( c.getHostId() ), c);
		}
	}
	
	public Category getCategory(long categoryId) {
		synchronized (baseCards) {
			return categories.get(new Long( categoryId ));
		}
	}
	
	/**
	 * Both host id and type must match, so cards of different types may share a host id. Returns
	 * -1 when absent; callers hold the card lock.
	 */
	private int findCardIdxInCache(long hostId, byte type) {
		for (int i = 0; i < baseCards.size(); i++) {
			BaseCard card = baseCards.get(i);
			if (card.getHostId() == hostId && card.getType() == type) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Alerts match on host id alone; returns -1 when absent. Callers hold the alert lock.
	 */
	private int findAlertIdxInCache(long hostId) {
		for (int i = 0; i < alerts.size(); i++) {
			Alert alert = alerts.get(i);
			long aHostId = alert.getHostId();
			if (aHostId == hostId) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the in-wallet or pending card.
	 */
	public Card getCard(long hostId, byte type) {
		// Host id 0 is treated as "no card" and returns null without logging, unlike a real id
		// that is missing.
		if (hostId == 0) {
			return null;
		}

		synchronized (baseCards) {
			int idx = findCardIdxInCache(hostId, type);
			if (idx < 0) {
				Log.e(LOGTAG, "getCard(): hostId=" + hostId + ". the specified card is not found");
				return null;
			}

			return baseCards.get(idx);
		}

	}
	
	public Alert getAlert(long alertHostId) {
		if (alertHostId == 0) {
			return null;
		}

		synchronized (alerts) {
			int idx = findAlertIdxInCache(alertHostId);
			if (idx < 0) {
				Log.e(LOGTAG, "getAlert(): hostId=" + alertHostId + ". the specified alert is not found");
				return null;
			}

			return alerts.get(idx);
		}
	}

	public void deleteCard(Card card) {
		deleteCard(card.getHostId(), card.getType());
	}

	/**
	 * The issued-card branch deletes children first, which recurses through this method; the lock
	 * is reentrant, so nesting under the same monitor works.
	 */
	public void deleteCard(long hostId, byte type) {
		Log.d(LOGTAG, "delete card id=" + hostId + " type=" + type);

		synchronized (baseCards) {
			int idx = findCardIdxInCache(hostId, type);
			if (idx < 0) {
				Log.e(LOGTAG, "deleteCard(): hostId=" + hostId + ". the specified card is not found");
				return;
			}
			
			BaseCard baseCard = baseCards.get(idx);
			if (baseCard.getType() == BaseCard.TYPE_ISSUED_CARD) {
				// When parent is deleted, remove child ones too.
				List<IssuedCard> children = getChildCards(hostId);
				for (IssuedCard child : children) {
					deleteCard(child.getHostId(), child.getType());
				}
				// Removing children shifts positions in the card list, so the parent's index is
				// looked up again before it is removed.
				idx = findCardIdxInCache(hostId, type);
			}
			
			doDeleteCard(idx);
			
			Log.d(LOGTAG, "card deleted card id=" + hostId + " type=" + type);
		}
	}
	
	public void deleteAlert(long hostId) {
		if (hostId == 0) {
			return;
		}

		synchronized (alerts) {
			int idx = findAlertIdxInCache(hostId);
			if (idx < 0) {
				Log.e(LOGTAG, "deleteAlert(): hostId=" + hostId + ". the specified alert is not found");
				return;
			}
			
			doDeleteAlert(idx);
		}
	}
	
	/**
	 * Removes from the cache first, then from storage, then notifies. The listener count is read
	 * once before the loop, so a listener added during notification is not called this time.
	 */
	private void doDeleteCard(int idx) {
		Card deletedCard = baseCards.get(idx);
		baseCards.remove(idx);
		
		internalDeleteCard(deletedCard);
		
		int numListeners = cardChangeListeners.size();
		for (int i = 0; i < numListeners; i++) {
			CardChangeListener l = cardChangeListeners.get(i).get();
			if (l != null) {
				l.cardDeleted(deletedCard);
			}
		}
	}
	
	/**
	 * The in-memory removal and the DAO delete both happen before listeners hear alertDeleted.
	 */
	private void doDeleteAlert(int idx) {
		Alert deletedAlert = alerts.get(idx);
		alerts.remove(idx);
		
		alertDao.deleteAlert(deletedAlert);
		Log.d(LOGTAG, "Alert deleted: " + deletedAlert);
		
		int numListeners = alertChangeListeners.size();
		for (int i = 0; i < numListeners; i++) {
			AlertChangeListener l = alertChangeListeners.get(i).get();
			if (l != null) {
				l.alertDeleted(deletedAlert);
			}
		}
	}

	private void internalDeleteCard(Card card) {
		Log.d(LOGTAG, "Deleting card: " + card);
		
		card.delete();
		cardDao.deleteCard(card);
	}

	/**
	 * An alert with the same host id is replaced: listeners get alertDeleted for the old one
	 * before alertCreated for the new one.
	 */
	public void addAlert(Alert alert) {
		synchronized (alerts) {
			int idx = findAlertIdxInCache(alert.getHostId());
			if (idx >= 0) {
				Log.w(LOGTAG, "Alert with hostId=" + alert.getHostId() + " is already in the wallet. Deleting before adding a new one");
				doDeleteAlert(idx);
			}
			
			alertDao.addAlert(alert);
			
			alerts.add(alert);
			Log.d(LOGTAG, "Alert added " + alert);
			
			int numListeners = alertChangeListeners.size();
			for (int i = 0; i < numListeners; i++) {
				AlertChangeListener l = alertChangeListeners.get(i).get();
				if (l != null) {
					l.alertCreated(alert);
				}
			}
		}
	}


	/**
	 * A non-positive id is replaced by the negated next photo id from settings. For example, a
	 * next id of 12 gives -12. doGetInWalletPhotoItemIds leaves such locally created cards out.
	 * The id actually used is returned so the caller learns the generated value.
	 */
	public long addPhotoCard(long cardId, String name, String category, String notes, Bitmap frontImage, Bitmap backImage) {
		if (cardId <= 0) {
			cardId = -ApplicationSettings.getInstance().getNextPhotoCardId();
		}

		PhotoCard card = new PhotoCard(name, 0L, notes, cardId);
		card.setNotViewed(true);
		
		doAddPhotoCard(card, category, frontImage, backImage);
		
		return cardId;
	}
	
	/**
	 * The front image is saved unconditionally while the back image is optional. Both follow the
	 * card's encryption flag. Listeners are told cardCreated after doAddCard stores the card.
	 */
	private void doAddPhotoCard(PhotoCard card, String category, Bitmap frontImage, Bitmap backImage) {
		synchronized(baseCards) {
			int idx = findCardIdxInCache(card.getHostId(), card.getType());
			if (idx >= 0) {
				Log.w(LOGTAG, "The card with hostId=" + card.getHostId() + " is already in the wallet. Deleting before adding a new one");
				doDeleteCard(idx);
			}
		
			card.setFrontImageId( imageDao.saveImage(frontImage, card.isEncrypted()) );
			if (backImage != null) {
				card.setBackImageId( imageDao.saveImage(backImage, card.isEncrypted()) );
			}
			
			setThumb(card, frontImage);
		
			doAddCard(card, null, null, null, category, null, null);
		
			int numListeners = cardChangeListeners.size();
			for (int i = 0; i < numListeners; i++) {
				CardChangeListener l = cardChangeListeners.get(i).get();
				if (l != null) {
					l.cardCreated(card);
				}
			}
		}
	}
	
	// a card can only be in the wallet once.
	public void addCard(Card card, String frontImageString, String backImageString,
			String barcodeImageString, String category) {
		addCard(card, frontImageString, backImageString, barcodeImageString, category, null, null );
	}
	
	/**
	 * An empty category aborts before anything changes: an existing card with the same host id and
	 * type is kept and no listener is called. Otherwise a duplicate is replaced, with cardDeleted
	 * sent before cardCreated.
	 */
	public void addCard(Card card, String frontImageString, String backImageString, String barcodeImageString,
			String category, String punchedImageString, String unPunchedImageString) {
		synchronized(baseCards) {
			if (StringUtils.isEmpty(category)) {
				Log.e(LOGTAG, "Cannot add card with empty category:" + card);
				return;
			}
			int idx = findCardIdxInCache(card.getHostId(), card.getType());
			if (idx >= 0) {
				Log.w(LOGTAG, "The card with hostId=" + card.getHostId() + " is already in the wallet. Deleting before adding a new one");
				doDeleteCard(idx);
			}
			
			doAddCard(card, frontImageString, backImageString, barcodeImageString, category, punchedImageString, unPunchedImageString);
			
			int numListeners = cardChangeListeners.size();
			for (int i = 0; i < numListeners; i++) {
				CardChangeListener l = cardChangeListeners.get(i).get();
				if (l != null) {
					l.cardCreated(card);
				}
			}
		}
		
	}
	
	/**
	 * Expects the card lock held and any duplicate already removed. The category check is repeated
	 * here because doAddPhotoCard calls this method without checking first.
	 */
	private void doAddCard(Card card, String frontImageString, String backImageString, String barcodeImageString,
			String category, String punchedImageString, String unPunchedImageString) {
		if (StringUtils.isEmpty(category)) {
			// Cannot have empty category. Don't add card
			Log.e(LOGTAG, "Cannot add card with empty category:" + card);
			return;
		}
		
		// All image ids are set on the card before cardDao.addCard, so the stored row already
		// refers to them.
		long categoryId = doAddCategoryIfDoesNotExist(category);
		card.setCategory(categoryId);
		
		if (frontImageString != null) {
			setCardFrontImageAndThumb(card, frontImageString);
		}
		
		if (backImageString != null) {
			Bitmap backImage = ImageUtils.base64ToBitmap(backImageString);
			long imageId = imageDao.saveImage(backImage, card.isEncrypted());
			card.setBackImageId(imageId);
		}
		
		if (barcodeImageString != null) {
			Bitmap barcodeImage = ImageUtils.base64ToBitmap(barcodeImageString);
			long imageId = imageDao.saveImage(barcodeImage, card.isEncrypted());
			card.setBarcodeImageId(imageId);
		}

		// Reward
		if (card.getType() == BaseCard.TYPE_REWARD) {
			// Punched and unpunched reward images are always saved unencrypted, unlike the front,
			// back and barcode images, which follow the card's flag.
			Reward rwd = (Reward) card;
			if (punchedImageString != null) {
				Bitmap image = ImageUtils.base64ToBitmap(punchedImageString);
				long imageId = imageDao.saveImage(image, false);
				rwd.setPunchedImageId(imageId);
			}
			if (unPunchedImageString != null) {
				Bitmap image = ImageUtils.base64ToBitmap(unPunchedImageString);
				long imageId = imageDao.saveImage(image, false);
				rwd.setUnPunchedImageId(imageId);
			}
		}
		
		// Saving card to db
		cardDao.addCard(card);
		// The card is added to the cache only after the DAO write.
		baseCards.add(card);
	}

	/**
	 * The thumbnail is built from the decoded bitmap before the full image is saved; both are
	 * stored with the card's encryption flag.
	 */
	private void setCardFrontImageAndThumb(Card card, String frontImageString) {
		Bitmap frontImage = ImageUtils.base64ToBitmap(frontImageString);
		
		setThumb(card, frontImage);
		
		long imageId = imageDao.saveImage(frontImage, card.isEncrypted());
		card.setFrontImageId(imageId);
	}

	/**
	 * The overlay is applied only to a local copy used for the thumbnail; the full front image is
	 * saved separately by the caller from the original bitmap.
	 */
	private void setThumb(Card card, Bitmap frontImage) {
		// If it is a settled notification then over-lay the complete image onto thumbnail
		if (card instanceof Notification && ((Notification)card).isSettled()) {
			Bitmap completedImage = ((BitmapDrawable)ActivityUtil.getContext().getResources().getDrawable(R.drawable.completed)).getBitmap();
			frontImage = ImageUtils.overlayImages(frontImage, completedImage);
		}
		Bitmap smallImage = createThumbnailImage(card, frontImage);
		long smallImageId  = imageDao.saveImage(smallImage, card.isEncrypted());
		card.setSmallImage(smallImage);
		card.setSmallImageId(smallImageId);
	}

	/**
	 * The image is scaled so its height becomes 57 px with the aspect ratio kept. For example,
	 * 360x228 gives factor 4 and 90x57. A reward or notification with a parent uses factor 16/3,
	 * giving 67x42 after the int truncation in scaleDown.
	 */
	private Bitmap createThumbnailImage(Card card, Bitmap frontImage) {
		// Thumbnail height is 57 px
		double factor = frontImage.getHeight() / 57.0;

		// The child's/satellite image sizes are decreased
		if (card.getType() == BaseCard.TYPE_REWARD || card.getType() == BaseCard.TYPE_NOTIFICATION) {
			if (card.getParentCardHostId() > 0) {
				factor = factor * 4 / 3;
			}
		}

		double width = frontImage.getWidth() / factor;
		double height = frontImage.getHeight() / factor;
		return scaleDown(frontImage, width, height);
	}

	private Bitmap scaleDown(Bitmap realImage, double maxImageWidth, double maxImageHeight) {
		return ImageUtils.scaleDown(realImage, (int)maxImageWidth, (int)maxImageHeight);
	}

	/**
	 * The cached entry at the found index is replaced by the given object, so list order is kept
	 * even when the caller passes a different instance with the same host id and type.
	 */
	public void updateCard(Card card) {
		synchronized (baseCards) {
			int idx = findCardIdxInCache(card.getHostId(), card.getType());
			if (idx < 0) {
				Log.e(LOGTAG, "the card to update is not found hostId=" + card.getHostId());
				return;
			}
			
			cardDao.updateCard(card);
			baseCards.remove(idx);
			baseCards.add(idx, card);
			
			int numListeners = cardChangeListeners.size();
			for (int i = 0; i < numListeners; i++) {
				CardChangeListener l = cardChangeListeners.get(i).get();
				if (l != null) {
					l.cardUpdated(card);
				}
			}
		}
	}
	
	/**
	 * The index only confirms that the alert exists; the cached entry is not replaced. The DAO is
	 * updated and listeners are told alertUpdated.
	 */
	public void updateAlert(Alert alert) {
		synchronized (alerts) {
			int idx = findAlertIdxInCache(alert.getHostId());
			if (idx < 0) {
				Log.e(LOGTAG, "the alert to update is not found hostId=" + alert.getHostId());
				return;
			}
			
			alertDao.updateAlert(alert);
			
			int numListeners = alertChangeListeners.size();
			for (int i = 0; i < numListeners; i++) {
				AlertChangeListener l = alertChangeListeners.get(i).get();
				if (l != null) {
					l.alertUpdated(alert);
				}
			}
		}
	}

	/**
	 * The encryption check runs before the lock; under the lock the card is only verified to be
	 * cached before its images are re-stored encrypted.
	 */
	public void protectCard(Card card) {
		if (card.isEncrypted()) {
			Log.e(LOGTAG, "The card is already encrypted. hostId=" + card.getHostId());
			return;
		}

		synchronized (baseCards) {
			int idx = findCardIdxInCache(card.getHostId(), card.getType());
			if (idx < 0) {
				Log.e(LOGTAG, "the card to protect is not found hostId=" + card.getHostId());
				return;
			}
			
			Log.d(LOGTAG, "protecting card:" + card);

			swapCardEncryption(card);
		}
	}

	/**
	 * Mirrors protectCard in the other direction; a card that is already unencrypted is logged and
	 * left alone.
	 */
	public void unprotectCard(Card card) {
		if (!card.isEncrypted()) {
			Log.e(LOGTAG, "The card is already non-encrypted. hostId=" + card.getHostId());
			return;
		}

		synchronized (baseCards) {
			int idx = findCardIdxInCache(card.getHostId(), card.getType());
			if (idx < 0) {
				Log.e(LOGTAG, "the card to protect is not found hostId=" + card.getHostId());
				return;
			}
			
			Log.d(LOGTAG, "unprotecting card:" + card);

			swapCardEncryption(card);
		}
	}

	/**
	 * Each of the card's image ids, including image info fields of issued cards, is re-saved with
	 * the new encryption flag. The flag is then flipped and the card row updated, so the stored
	 * images match the flag before it is persisted.
	 */
	private void swapCardEncryption(Card card) {
		boolean isEncryptedFrom = card.isEncrypted();
		boolean isEncryptedTo;
		if (!isEncryptedFrom) {
			isEncryptedTo = true;
		} else {
			isEncryptedTo = false;
		}
		
		changeImageEncryption(card.getBackImageId(), isEncryptedTo);

		changeImageEncryption(card.getFrontImageId(), isEncryptedTo);

		changeImageEncryption(card.getSmallImageId(), isEncryptedTo);

		changeImageEncryption(card.getBarcodeImageId(), isEncryptedTo);

		if (card instanceof IssuedCard) {
			IssuedCard issuedCard = (IssuedCard) card;
			BaseInfoField[] infoFields = issuedCard.getInfoFields();
			if (infoFields != null) {
				for (int i = 0; i < infoFields.length; i++) {
					// Image info field
					if (infoFields[i].getType() == BaseInfoField.TYPE_IMAGE) {
						ImageInfoField ifield = (ImageInfoField) infoFields[i];
						changeImageEncryption(ifield.getImageId(), isEncryptedTo);
					}
				}
			}
		}
		
		card.setEncrypted(isEncryptedTo);
		cardDao.updateCard(card);
	}

	/**
	 * An id of 0 means the card has no such image and is skipped. Otherwise the bitmap is read and
	 * written back under the same id with the requested protection.
	 */
	private void changeImageEncryption(long imageId, boolean doProtect) {
		if (imageId != 0) {
			Log.d(LOGTAG, "changeImageEncryption: " + imageId + ", encrypt=" + doProtect);
			Bitmap image = imageDao.getImage(imageId);
			imageDao.updateImage(imageId, image, doProtect);
		}
	}

	/**
	 * Expects the card lock held; returns cards whose state equals the argument, in list order.
	 */
	private List<BaseCard> doGetCardsByState(int state) {
		List<BaseCard> result = new ArrayList<BaseCard>();
		
		for (int i = 0; i < baseCards.size(); i++) {
			BaseCard card = baseCards.get(i);
			
			if (card.getState() == state) {
				result.add(card);
			}
		}
		
		return result;
	}

	// (Child cards are included)
	private List<Card> doGetCardsByStateAndType(int[] states, byte[] types) {
		synchronized (baseCards) {
			List<Card> result = new ArrayList<Card>();
			for (int i = 0; i < baseCards.size(); i++) {
				Card card = baseCards.get(i);
				
				if (!isInStateArray(card.getState(), states)
						|| !isInTypeArray(card.getType(), types)) {
					continue;
				}
				
				if (card.getSmallImage() == null && card.getState() != BaseCard.STATE_PENDING_DISCARD) {
					// loading small image
					long simgId = card.getSmallImageId();
					Bitmap smallImage = imageDao.getImage(simgId);
					card.setSmallImage(smallImage);
				}

				result.add(card);
			}

			return result;
		}
	}

	// 100 matches every state
	private boolean isInStateArray(int state, int[] states) {
		for (int i = 0; i < states.length; i++) {
			if (state == states[i] || states[i] == BaseCard.STATE_ANY) {
				return true;
			}
		}
		
		return false;
	}

	// 100 matches every type
	private boolean isInTypeArray(byte type, byte[] types) {
		for (int i = 0; i < types.length; i++) {
			if (type == types[i] || types[i] == BaseCard.TYPE_ANY) {
				return true;
			}
		}
		
		return false;
	}

	// (Child cards are included)
	private List<Card> getCardsByState(int state) {
		synchronized (baseCards) {
			List<BaseCard> resultCards = doGetCardsByState(state);
			List<Card> result = new ArrayList<Card>(resultCards.size());

			for (int i = 0; i < resultCards.size(); i++) {
				Card card = (Card) resultCards.get(i);
				result.add(card);

				if (card.getSmallImage() == null) {
					// loading small image
					long simgId = card.getSmallImageId();
					Bitmap smallImage = imageDao.getImage(simgId);
					card.setSmallImage(smallImage);
				}
			}

			return result;
		}
	}
	
	// (Child cards are included)
	public List<Card> getActiveCards() {
		synchronized (baseCards) {
			return getCardsByState(BaseCard.STATE_ACTIVE);
		}
	}

	// (Child cards are included)
	public List<Card> getIncomingCards() {
		synchronized (baseCards) {
			return getCardsByState(BaseCard.STATE_INCOMING);
		}
	}
	
	/**
	 * Counts under the lock, so the number matches a consistent snapshot of the card list.
	 */
	public int getNumberOfIncomingCards() {
		synchronized (baseCards) {
			return doGetNumberOfCardsByState(BaseCard.STATE_INCOMING);
		}
	}
	
	public int getNumberOfActiveCards() {
		synchronized (baseCards) {
			return doGetNumberOfCardsByState(BaseCard.STATE_ACTIVE);
		}
	}
	
	// Returns the number of cards in the given state.
	private int doGetNumberOfCardsByState(int state) {
		int counter = 0;
		
		for (int i = 0; i < baseCards.size(); i++) {
			if (baseCards.get(i).getState() == state) {
				counter++;
			}
		}

		return counter;
	}
	
	// Returns the number of cards in any of the given states.
	// Should be called only in synchronized method
	private int doGetNumberOfCardsByState(int[] state) {
		int counter = 0;
		
		for (int i = 0; i < baseCards.size(); i++) {
			BaseCard card = baseCards.get(i);
			for (int s = 0; s < state.length; s++) {
				if (card.getState() == state[s]) {
					counter++;
				}
			}
		}

		return counter;
	}
	
	/**
	 * In-wallet means active or pending accept, of any type, child cards included.
	 */
	public List<Card> getInWalletCards() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		byte[] types = new byte[] { BaseCard.TYPE_ANY };

		List<Card> activeCards = doGetCardsByStateAndType(states, types);
		List<Card> result = new ArrayList<Card>(activeCards.size());
		for (int i = 0; i < activeCards.size(); i++) {
			Card card = activeCards.get(i);

			result.add(card);
		}

		return result;
	}

	public long[] doGetInWalletMockCardIds() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> activeCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_MOCK_CARD });
		return getIds(activeCards);
	}
	
	public long[] doGetInWalletIssuedCardIds() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> activeCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_ISSUED_CARD });
		return getIds(activeCards);
	}

	public long[] doGetInWalletRewardIds() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> activeCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_REWARD });
		return getIds(activeCards);
	}

	public long[] doGetInWalletNotificationIds() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> activeCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_NOTIFICATION });
		return getIds(activeCards);
	}

	// Only photo items with a positive host id
	public long[] doGetInWalletPhotoItemIds() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> activeCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_PHOTO_CARD });
		ArrayList<Card> filteredCards = new ArrayList<Card>(activeCards.size());
		for (Card card : activeCards) {
			if (card.getHostId() > 0) {
				filteredCards.add(card);
			}
		}
		
		return getIds(filteredCards);
	}

	// Returns array of alerts ids
	public long[] getInWalletAlertIds() {
		synchronized (alerts) {
			long[] result = new long[alerts.size()];
			for (int i = 0; i < alerts.size(); i++) {
				Alert alert = alerts.get(i);

				result[i] = alert.getHostId();
			}

			return result;
		}
	}
	
	// Returns ids of in-wallet issued cards that auto-discard their rewards
	public long[] getAutoDiscardRewardsIds() {
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> activeCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_ISSUED_CARD });
		
		List<Card> filteredCards = new ArrayList<Card>(activeCards.size());
		for (int i = 0; i < activeCards.size(); i++) {
			IssuedCard card = (IssuedCard)activeCards.get(i);
			
			if (card.isAutoDiscardRewards()) {
				filteredCards.add(card);
			}
		}
		
		return getIds(filteredCards);
	}
	
	//Returns array ids
	private long[] getIds(List<Card> cards) {
		long[] result = new long[cards.size()];
		int i =0;

		for (BaseCard card : cards) {

			result[i++] = card.getHostId();
		}

		return result;
	}

	/**
	 * Only an incoming card moves to pending accept; other states are left unchanged. Re-applying
	 * the current total afterward raises it if the new pending count now exceeds it, and saves it
	 * to settings.
	 */
	public void acceptIncomingCard(long hostId, byte type) {
		synchronized (baseCards) {
			int idx = findCardIdxInCache(hostId, type);
			if (idx < 0) {
				Log.e(LOGTAG, "acceptIncomingCard(): hostId=" + hostId + ". the specified card is not found");
				return;
			}

			Card card = baseCards.get(idx);
			if (card.getState() == BaseCard.STATE_INCOMING) {
				card.setState(BaseCard.STATE_PENDING_ACCEPT);
				updateCard(card);
				setTotalAvailable(getTotalCardsOnServer());
			}
		}
	}

	/**
	 * After the update the thumbnail is dropped from memory. doGetCardsByStateAndType will not
	 * reload it for a pending-discard card, though getCardsByState will.
	 */
	public void discardIncomingCard(long hostId, byte type) {
		synchronized (baseCards) {
			int idx = findCardIdxInCache(hostId, type);
			if (idx < 0) {
				Log.e(LOGTAG, "discardIncomingCard(): hostId=" + hostId + ". the specified card is not found");
				return;
			}
			
			Card card = baseCards.get(idx);
			if (card.getState() == BaseCard.STATE_INCOMING) {
				card.setState(BaseCard.STATE_PENDING_DISCARD);
				updateCard(card);
				card.setSmallImage(null); //For freeing the memory
				setTotalAvailable(getTotalCardsOnServer());
			}
		}
	}

	/**
	 * Accepted cards come first, then discarded ones; each group is taken under its own lock call,
	 * so the two parts may come from different moments.
	 */
	public List<Card> getPendingCards() {
		List<Card> result;
		
		List<Card> accepted = getCardsByState(BaseCard.STATE_PENDING_ACCEPT);
		List<Card> discarded = getCardsByState(BaseCard.STATE_PENDING_DISCARD);
		result = new ArrayList<Card>(accepted.size() + discarded.size());
		result.addAll(accepted);
		result.addAll(discarded);

		return result;
	}
	
	// can return null when parent card has already been deleted
	public Card getParent(BaseCard card) {
		// A non-positive parent host id means no parent. Parents are looked up only as issued
		// cards, and getCard logs an error if the parent is gone.
		if (card.getParentCardHostId() <= 0) {
			return null;
		}

		return getCard(card.getParentCardHostId(), BaseCard.TYPE_ISSUED_CARD);
	}

	public List<IssuedCard> getChildCards(IssuedCard parentCard) {
		return getChildCards(parentCard.getHostId() );
	}
	
	/**
	 * Only in-wallet rewards and notifications count as children. Matching is on the parent host
	 * id, so children of a parent outside the wallet can still be found.
	 */
	public List<IssuedCard> getChildCards(long parentCardHostId) {
		// Getting in-wallet rewards and notifications
		int[] states = new int[] { BaseCard.STATE_ACTIVE, BaseCard.STATE_PENDING_ACCEPT };
		List<Card> allCards = doGetCardsByStateAndType(states, new byte[]{ BaseCard.TYPE_REWARD, BaseCard.TYPE_NOTIFICATION });
		
		int size = allCards.size();
		ArrayList<IssuedCard> childCards = new ArrayList<IssuedCard>(size);
		for (int i = 0; i < size; i++) {
			IssuedCard card = (IssuedCard) allCards.get(i);

			if (card.getParentCardHostId() == parentCardHostId) {
				childCards.add(card);
			}
		}

		return childCards;
	}
	
	public ImageDao getImageDao() {
		return imageDao;
	}

	// (Rewards/payloads linked to a parent card)
	public boolean isChildCard(Card card) {
		return card.hasParent();
	}

	/**
	 * The card is saved first, then each child whose fast-access flag differs is changed and saved
	 * through updateCard, so listeners hear about each change.
	 */
	public void updateFastAccess(Card card) {
		getInstance().updateCard(card);

		if (card.getType() == BaseCard.TYPE_ISSUED_CARD) {
			List<IssuedCard> childCards = getChildCards((IssuedCard)card);
			boolean isFast = card.isFastAccessCard();
			for (IssuedCard child : childCards) {
				if (isFast != child.isFastAccessCard()) {
					// updating
					child.setFastAccessCard(isFast);
					updateCard(child);
				}
			}
		}
	}

	/**
	 * Children are checked before the call so that ones already unencrypted do not trigger
	 * unprotectCard's error log.
	 */
	public void unprotectCardAndChildCards(Card card) {
		unprotectCard(card);

		if (card.getType() == BaseCard.TYPE_ISSUED_CARD) {
			List<IssuedCard> childCards = getChildCards((IssuedCard)card);
			for (IssuedCard child : childCards) {
				if (child.isEncrypted()) { 
					unprotectCard(child);
				}
			}
		}
	}

	/**
	 * Same pattern as unprotectCardAndChildCards: only children not yet encrypted are protected.
	 */
	public void protectCardAndChildCards(Card card) {
		protectCard(card);

		if (card.getType() == BaseCard.TYPE_ISSUED_CARD) {
			List<IssuedCard> childCards = getChildCards((IssuedCard)card);
			for (IssuedCard child : childCards) {
				if (!child.isEncrypted()) { 
					protectCard(child);
				}
			}
		}
	}
	
	/**
	 * Counts every cached card in any state, including expired and pending ones.
	 */
	public int getNumberOfCards() {
		synchronized(baseCards) {
			return baseCards.size();
		}
	}

	/**
	 * Returns a new list of non-hidden alerts, so callers can iterate it without holding the alert
	 * lock.
	 */
	public List<Alert> getVisibleAlerts() {
		synchronized(alerts) {
			int size = alerts.size();
			ArrayList<Alert> result = new ArrayList<Alert>(size);
			for (int i = 0; i < size; i++) {
				Alert alert = alerts.get(i);
				if (!alert.isHidden()) {
					result.add(alert);
				}
			}
			return result;
		}
	}
}
