/*
 * Adapts cards for a list view, grouping them under category header rows and optionally narrowing
 * them by a case-insensitive name prefix. setCards and deleteCard rebuild the unfiltered model
 * through buildCardListModel and then replay the current filter, so the shown rows stay in step
 * with the data. Until the filter first runs, the shown model and the unfiltered model are the
 * same list. On first use the filter snapshots a copy of it, and clearCards drops that copy again.
 * getView creates or reuses a row view by item view type, and the ViewHolder in the view's tag
 * fills it; list edits happen under the shared lock.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.R;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Category;
import com.synovan.walgo.domain.ChildGroup;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.utils.CardListComparatorByType;
import com.synovan.walgo.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncomingCardListAdapter extends BaseAdapter implements Filterable {
	
	private static final String LOGTAG = "IncomingCardListAdapter";
	
	/**
	 * View types for rows that are not plain cards. Card rows use their card type value directly
	 * as view type, so these values must differ from every card type in use.
	 */
	private static final int TYPE_CATEGORY = 0;
	private static final int TYPE_ALERT = 9;
	private static final int TYPE_ALERT_GROUP = 10;
	private static final int TYPE_CHILD_REWARD = 11;
	
	private final Context context;
	private final LayoutInflater inflater;
	/**
	 * Guards changes to model and unfilteredModel. Subclasses reach it through getLock and must
	 * hold it while changing the model.
	 */
	private final Object lock = new Object();
	
	/**
	 * Null until performFiltering first runs; from then on it holds the full row list while model
	 * holds only the filtered rows. getUnfilteredModel falls back to model while this is null.
	 */
	private List<Object> unfilteredModel;
	/**
	 * Rows currently shown: Category headers followed by their cards. Being final, it is only ever
	 * cleared and refilled in place.
	 */
	private final List<Object> model = new ArrayList<Object>();
	/**
	 * Last constraint given to the filter, replayed by applyCurrentFilter after each data change;
	 * an empty value means unfiltered.
	 */
	private CharSequence currentFilter = "";
	
	/**
	 * Created lazily by getFilter. While null, no filter has run since the last clearCards, so
	 * applyCurrentFilter does nothing.
	 */
	private CardNameFilter filter;

	
	public IncomingCardListAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		return model.size();
	}

	@Override
	public Object getItem(int position) {
		return model.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids change whenever rows are added, removed or filtered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if(convertView == null){
			//new view
			view = getViewForItem(position);
		}else{
			//reused view
			view = getViewForItem(position, convertView);
		}

		// Every view built by getViewForItem carries a ViewHolder tag, and the holder binds the
		// item at this position.
		ViewHolder holder = (ViewHolder) view.getTag();
		holder.populateData(getItem(position));

		return view;
	}
	
	@Override
	public int getViewTypeCount() {
		// Leaves room for view type values 0 through 11, where TYPE_CHILD_REWARD is the highest
		// constant.
		return 12;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		Object item = getItem(position);

		// Only card and alert rows respond to clicks; category headers do not.
		if(item instanceof Card || item instanceof AlertListItemWrapper)
			return true;
		
		return false;
	}
	
	@Override
	public int getItemViewType(int position) {
		
		Object item = getItem(position);
		int type = TYPE_CATEGORY;
		
		if(item instanceof Card) {
			Card card = (Card) item;

			// child reward: reward card (type 4) that belongs to a parent card
			if ((card.getType() == BaseCard.TYPE_REWARD)
					&& (card.getParentCardHostId() > 0)) {
				type = TYPE_CHILD_REWARD;
			} else {
				// card types are used directly as view types
				switch (card.getType()) {
				case BaseCard.TYPE_MOCK_CARD:
				case BaseCard.TYPE_ISSUED_CARD:
				case BaseCard.TYPE_REWARD:
				case BaseCard.TYPE_CHILD_GROUP:
				case BaseCard.TYPE_SECURE_CARD:
				case BaseCard.TYPE_PHOTO_CARD:
				case BaseCard.TYPE_NOTIFICATION:
					type = card.getType();
					break;
				default:
					// Unknown card types are shown in the plain card row (type 1).
					type = BaseCard.TYPE_MOCK_CARD;
					break;
				}
			}
		} else if(item instanceof Category) {
			type = TYPE_CATEGORY;
		} else if(item instanceof AlertListItemWrapper) {
			AlertListItemWrapper w = (AlertListItemWrapper)item;
			// Both alert kinds share one layout, but getViewForItem gives each kind a different
			// holder.
			type = w.isSingleAlert() ? TYPE_ALERT : TYPE_ALERT_GROUP;
		} else {
			type = -1;
		}
		
		return type;
	}
	
	private View getViewForItem(int position, View recycledView) {
		View view;
		
		ViewHolder holder = (ViewHolder) recycledView.getTag();
		Object item = getItem(position);
		
		// A recycled view is kept only if its holder accepts this item. Otherwise a fresh view is
		// inflated for the position's view type.
		if(holder.isApplicableFor(item)) {
			view = recycledView;
		} else {
			view = getViewForItem(position);
		}
		
		return view;
	}
	
	/**
	 * Inflates the layout for the position's view type and tags it with a matching holder. Mock,
	 * photo, issued and secure cards share one layout, and reward, child group and notification
	 * rows share another. Card holders receive isHighlightNewItems when they are created.
	 */
	protected View getViewForItem(int position) {
		View view = null;
		
		ViewHolder viewHolder;
		switch(getItemViewType(position)) {
		case TYPE_CATEGORY :
			// The layout id comes from getCategoryViewId so subclasses can supply their own header
			// layout.
			view = inflater.inflate(getCategoryViewId(), null);
			Log.d(LOGTAG, "inflated view card_list_category.xml");
			viewHolder = new CategoryViewHolder(view);
			view.setTag(viewHolder);
			break;
		case BaseCard.TYPE_MOCK_CARD :
		case BaseCard.TYPE_PHOTO_CARD :
			view = inflater.inflate(R.layout.card_list_mock_card, null);
			Log.d(LOGTAG, "inflated view card_list_mock_card.xml");
			viewHolder = new MockCardViewHolder(view, isHighlightNewItems());
			view.setTag(viewHolder);
			break;
		case BaseCard.TYPE_ISSUED_CARD :
			view = inflater.inflate(R.layout.card_list_mock_card, null);
			Log.d(LOGTAG, "inflated view card_list_issued_card.xml");			
			viewHolder = new MockCardViewHolder(view, isHighlightNewItems());
			view.setTag(viewHolder);
			break;
		case BaseCard.TYPE_SECURE_CARD :
			view = inflater.inflate(R.layout.card_list_mock_card, null);
			Log.d(LOGTAG, "inflated view card_list_secure_card.xml");
			viewHolder = new MockCardViewHolder(view, isHighlightNewItems());
			view.setTag(viewHolder);
			break;
		case BaseCard.TYPE_REWARD :
			view = inflater.inflate(R.layout.card_list_reward, null);
			Log.d(LOGTAG, "inflated view card_list_reward.xml");
			viewHolder = new RewardViewHolder(view, isHighlightNewItems());
			view.setTag(viewHolder);
			break;
		case BaseCard.TYPE_CHILD_GROUP :
			view = inflater.inflate(R.layout.card_list_reward, null);
			Log.d(LOGTAG, "inflated view card_list_reward.xml");
			viewHolder = new ChildGroupViewHolder(view, context.getResources());
			view.setTag(viewHolder);
			break;
		case TYPE_CHILD_REWARD :
			view = inflater.inflate(R.layout.card_list_child_reward, null);
			Log.d(LOGTAG, "inflated view card_list_child_reward.xml");
			viewHolder = new ChildRewardViewHolder(view, isHighlightNewItems());
			view.setTag(viewHolder);
			break;
		case BaseCard.TYPE_NOTIFICATION :
			view = inflater.inflate(R.layout.card_list_reward, null);
			Log.d(LOGTAG, "inflated view card_list_reward for notification");
			viewHolder = new NotificationViewHolder(view, isHighlightNewItems());
			view.setTag(viewHolder);
			break;
		case TYPE_ALERT :
		case TYPE_ALERT_GROUP :
			view = inflater.inflate(R.layout.card_list_alert, null);
			Log.d(LOGTAG, "inflated view card_list_alert.xml");
			// The view type is read again to choose between the single alert holder and the group
			// holder, because both use the same inflated layout.
			viewHolder = (TYPE_ALERT == getItemViewType(position))
					? new AlertViewHolder(view)
					: new AlertGroupViewHolder(view, context.getResources());
			view.setTag(viewHolder);
			break;
		}
		
		return view;
	}
	
	/**
	 * Returns category view id. Override this method to use a different category layout.
	 * @return default value: R.layout.incoming_card_list_category
	 */
	protected int getCategoryViewId() {
		return R.layout.incoming_card_list_category;
	}
	
	/**
	 * Subclasses return true to turn highlighting on. The value is given only to newly inflated
	 * holders, so views that already exist keep their setting.
	 */
	protected boolean isHighlightNewItems() {
		return false;
	}
	
	/**
	 * Resets to the state before any filtering. With unfilteredModel null, getUnfilteredModel
	 * falls back to model. With filter null, the next getFilter builds a new filter and
	 * applyCurrentFilter does nothing until then.
	 */
	public void clearCards() {
		synchronized (lock) {
			model.clear();
			unfilteredModel = null;
			currentFilter = "";
			filter = null;
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Runs both filter steps directly on the calling thread rather than through Filter.filter, so
	 * model is updated before the caller notifies. The callers already hold lock, and
	 * publishResults takes it again, which works because Java monitors are reentrant.
	 */
	private void applyCurrentFilter() {
		if(filter != null) {
			filter.publishResults(currentFilter, filter.performFiltering(currentFilter));
		}
	}
	
	public void setCards(List<? extends Card> cards) {
		synchronized (lock) {
			// While no filter has run, getUnfilteredModel returns model itself, so this writes
			// straight into the shown rows.
			getUnfilteredModel().clear();
			getUnfilteredModel().addAll(buildCardListModel(cards));
			applyCurrentFilter();
		}

		notifyDataSetChanged();
	}
	
	public void deleteCard(Card card) {
		synchronized (lock) {
			// The card is removed from a copy, matched by equals. The remaining cards are
			// regrouped, so a category left with no cards loses its header. Child group entries in
			// the copy are expanded into their child cards by getCards before the rebuild.
			final ArrayList<Object> tmpModel = new ArrayList<Object>(getUnfilteredModel());
			tmpModel.remove(card);
			getUnfilteredModel().clear();
			getUnfilteredModel().addAll(buildCardListModel(getCards(tmpModel)));
			
			applyCurrentFilter();
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Returns all cards contained in adapter model
	 * @return new List with all cards from model
	 */
	public List<Card> getAllCards() {
		// Reads the unfiltered model, so cards hidden by the current filter are still returned.
		return getCards(getUnfilteredModel());
	}
	
	public Card getFirstCard() {
		final List<Card> allCards = getAllCards();
		// Returns the first card in sorted model order, or null when there are no cards.
		return (allCards.size() == 0) ? null : allCards.get(0);
	}
	
	/**
	 * Skips Category rows and any other non-Card items. Each child group is replaced by the cards
	 * CardManager returns for the group's parent host id. For example, [Category, cardA, group
	 * with host 7] becomes [cardA, children of host 7].
	 */
	protected List<Card> getCards(List<Object> model) {
		final List<Card> allCards = new ArrayList<Card>(model.size());
		synchronized (lock) {
			for(Object item : model) {
				if(item instanceof Card) {
					Card card = (Card)item;
					// child groups are expanded to their child cards
					if(card.getType() == BaseCard.TYPE_CHILD_GROUP) {
						ChildGroup cg = (ChildGroup) card;
						final long hostId = cg.getParentCardHostId();
						List<IssuedCard> childCards = CardManager.getInstance().getChildCards(hostId);
						allCards.addAll(childCards);
					} else {
						allCards.add(card);
					}
				}
			}
		}
		
		return allCards;
	}
	
	/**
	 * Returns index of first new item
	 * @return -1 if no new items found
	 */
	public int getFirstNewItem() {
		// Scans the shown model, so the index matches the list position even while a filter is
		// active.
		if(model != null) {
			for(int i = 0; i < model.size(); i++) {
				Object item = model.get(i);
				
				if(item instanceof Card) {
					Card card = (Card)item;
					if(card.isNotViewed())
						return i;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Input parameter is list of cards and elements from this list are sorted by its type comparator.
	 * @param cards List of cards
	 * @return List of categories and cards. <AL>
	 * <LI>The first element is instance of Category</LI>
	 * <LI>Next elements are Cards which follows given Category</LI>
	 * <LI>Next element is again Category. And so on.</LI></AL>
	 */
	List buildCardListModel(List<? extends Card> cards) {
		List result = new ArrayList();
		
		// Maps each category key to its single Category, so each header is added only once, before
		// the first card of its group. The map is also given to the comparator that orders the
		// result. For example, [secureX, plainY, secureZ] first becomes [Category 6, secureX,
		// Category 100, plainY, secureZ] and is then sorted.
		Map<Long, Category> usedCategories = new HashMap<Long, Category>();

		for(Card card : cards) {
			// secure cards (type 6) get their own category, all others share one
			Long cat = (card.getType()==BaseCard.TYPE_SECURE_CARD) ? 6L : 100L;
			
			if(!usedCategories.containsKey(cat)) {
				// The key is narrowed to a byte for the name lookup; both 6 and 100 fit in a byte
				// unchanged.
				Category category = new Category(cat, getIncomingCategoryName(cat.byteValue()));
				result.add(category);
				usedCategories.put(cat, category);
			}
			
			result.add(card);
			
		}

		CardListComparatorByType comparator = new CardListComparatorByType(usedCategories);
		comparator.setGenericComparison(true);
		
		Collections.sort(result, comparator);
		
		return result;
	}
	
	/**
	 * Turns a category key into a localized header title by matching it against card type
	 * constants; any key not matched gets the generic items title.
	 */
	private String getIncomingCategoryName(byte category) {
		
		String name;
		switch(category) {
		case BaseCard.TYPE_MOCK_CARD:
			name = context.getResources().getString(R.string.incoming_my_cards);
			break;
		case BaseCard.TYPE_ISSUED_CARD:
			name = context.getResources().getString(R.string.incoming_issued_cards);
			break;
		case BaseCard.TYPE_REWARD:
			name = context.getResources().getString(R.string.incoming_rewards);
			break;
		case BaseCard.TYPE_SECURE_CARD:
			name = context.getResources().getString(R.string.incoming_secure_cards);
			break;
		case BaseCard.TYPE_NOTIFICATION:
			name = context.getResources().getString(R.string.incoming_notifications);
			break;
		default:
			name = context.getResources().getString(R.string.incoming_items);
			break;
		}
		
		return name;
	}
	
	protected Context getContext() {
		return context;
	}
	
	protected List<Object> getUnfilteredModel() {
		return (unfilteredModel == null) ? model : unfilteredModel;
	}

	protected List<Object> getModel() {
		return model;
	}
	
	/**
	 * Provides object (adapter lock) used for synchronization. Must be synchronized on when modifying model.
	 * @return Object to be used for synchronization (for exclusive access to model object)
	 */
	protected Object getLock() {
		return lock;
	}
	
	public boolean isFiltered() {
		// True only while a non-empty constraint is in effect.
		return StringUtils.hasLength(currentFilter);
	}
	
	@Override
	public Filter getFilter() {
		if(filter == null) {
			filter = new CardNameFilter();
		}
		return filter;
	}
	
	private class CardNameFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			final FilterResults results = new FilterResults();
			
			// Stored before filtering so applyCurrentFilter can replay the same constraint after
			// setCards or deleteCard.
			currentFilter = (constraint == null) ? "" : constraint.toString();
			
			// On first use the full model is copied, because publishResults will overwrite model
			// with the filtered rows.
			if(unfilteredModel == null) {
				synchronized (lock) {
					unfilteredModel = new ArrayList<Object>(model);
				}
			}
			// Read once, as clearCards may drop the snapshot meanwhile.
			final List<Object> unfiltered = getUnfilteredModel();
			
			// An empty constraint restores a copy of the full row list, with its headers
			// unchanged.
			if(StringUtils.isEmpty(constraint)) {
				//switch to normal model
				synchronized (lock) {
					results.values = new ArrayList<Object>(unfiltered);
					results.count = unfiltered.size();
				}
			} else {
				//filtered model
				final List<Card> allCards = getCards(unfiltered);
				List<Card> filteredCards = new ArrayList<Card>(allCards.size());
				for(Card card : allCards) {
					if(card.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
						filteredCards.add(card);
					}
				}
				
				List filteredModel = buildCardListModel(filteredCards);
				results.values = filteredModel;
				results.count = filteredModel.size();
			}
			
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			synchronized (lock) {
				model.clear();
				model.addAll((List<Object>)results.values);
				
				// An empty result invalidates the list instead of reporting a change.
				if(results.count > 0)
					notifyDataSetChanged();
				else 
					notifyDataSetInvalidated();
			}
		}
		
	}
}
