/*
 * Builds the main card list model. Cards are sorted into headed sections, either by category or by
 * first letter, and runs of child cards with the same parent are collapsed into ChildGroup
 * entries. If any alerts are visible, an alerts header and one alert entry are put on top.
 * sortByName and sortByType switch the mode and rebuild the model in place under the adapter's
 * lock, reusing the cards already in it.
 */
package com.synovan.walgo.ui;

import android.content.Context;
import android.util.Log;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.R;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Category;
import com.synovan.walgo.domain.ChildGroup;
import com.synovan.walgo.domain.IssuedCard;
import com.synovan.walgo.utils.CardListComparatorByCardName;
import com.synovan.walgo.utils.CardListComparatorByCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardListAdapter extends IncomingCardListAdapter{
    private static final String LOGTAG = "CardListAdapter";
	private boolean isSortModeByCategory = true;
	/**
	 * Index of the alert entry in the model: 1 when alerts were added and -1 otherwise.
	 */
	private int alertItemPositionInModel = -1;
 	
    public CardListAdapter(Context c) {
        super(c);
    }
    

	public void sortByName() {
		// Rebuilds only when the mode actually changes, so repeated calls do nothing.
		if (isSortModeByCategory) {
	    	isSortModeByCategory = false;
	    	rebuildModel();
		}
	}

	public void sortByType() {
		if (!isSortModeByCategory) {
	    	isSortModeByCategory = true;
	    	rebuildModel();
		}
	}

    protected boolean isHighlightNewItems() {
        return true;
    }
    
    protected int getCategoryViewId() {
    	return R.layout.card_list_category;
    }
    

	public void rebuildModel() {
		alertItemPositionInModel = -1;
		synchronized (getLock()) {
			List model = getModel();
		    // The cards are read out of the current model before it is cleared, since they are the
		    // input to the rebuild.
		    List cards = getCards(model);
			model.clear();
			model.addAll(buildCardListModel(cards));
			notifyDataSetChanged();
		}
	}

	List buildCardListModel(List<? extends Card> cards) {
		List result = isSortModeByCategory ? 
				buildCardListModelByCategory(cards) : 
				buildCardListModelByCardName(cards);
		// Grouping runs after sorting because it only merges children that ended up next to each
		// other.
		result = groupChildCards(result);
		Log.d(LOGTAG, "Without Alerts:" + result);
		// Alerts are added last, so their header and entry stay at indexes 0 and 1 whichever sort
		// mode is used.
		result = addAlerts(result, CardManager.getInstance().getVisibleAlerts());
		Log.d(LOGTAG, "With Alerts:" + result);
		return result;
	}

	@SuppressWarnings("unchecked")
	private List addAlerts(List result, List alerts) {
		alertItemPositionInModel = -1;
		if (!alerts.isEmpty()) {
	    	Category alertCategory = new Category(Category.ALERT_CATEGORY_ID, getContext().getString(R.string.alerts_category_title));
			result.add(0, alertCategory);
	    	alertItemPositionInModel = 1;
			// One wrapper carries all alerts: a single alert shows as itself, and two or more show
			// as a group.
			result.add(alertItemPositionInModel, new AlertListItemWrapper(alerts));
		}
		return result;
	}

	/**
	 * Replaces runs of consecutive child cards sharing a parent with a single ChildGroup entry.
	 */
	@SuppressWarnings("unchecked")
    private List groupChildCards(List result) {
    	List groupedResult = new ArrayList(result.size());
    	IssuedCard issuedCard = null;
    	long prevParentCardHostId = 0;
    	int childCount = 0;
    	boolean aboutToExpire = true;
    	boolean notViewed = false;
    	int counter = 0;
    	// For example, [A, B, X], where A and B share a parent, yields [ChildGroup(A, 2), X]: A is
    	// written, B removes it and grows the run to two, and X flushes the group before being
    	// added.
    	for(Object object: result){
            counter++ ;
            if(object instanceof Card) {
            	Card card = (Card)object;
            	if(card.hasParent()) {
            		// A child whose parent matches the current run extends it; when the run grows
            		// from one to two, the lone child already written is removed, so only the
            		// group stands for them.
            		if(prevParentCardHostId == card.getParentCardHostId()) {
            			if(childCount == 1) {
            				groupedResult.remove(groupedResult.size()-1);
            			}
            			childCount++;
            			aboutToExpire &= card.isAboutToExpire();
            			notViewed |= card.isNotViewed();
            			// If the list ends inside a run, no later item comes to flush it, so the
            			// group is written here.
            			if(counter == result.size()){
            				groupedResult.add(new ChildGroup(issuedCard, childCount, aboutToExpire, notViewed));
            			}
            			continue;
            		}
            		// A child of a different parent closes any run of two or more before starting
            		// a new run of one.
            		if (childCount > 1) {
            			groupedResult.add(new ChildGroup(issuedCard, childCount, aboutToExpire, notViewed));
            			aboutToExpire = true;
            		}
            		childCount = 1;
            		aboutToExpire = card.isAboutToExpire();
            		issuedCard = (IssuedCard)card;
            		prevParentCardHostId = issuedCard.getParentCardHostId();
            		notViewed = card.isNotViewed();
            	}
            }
            // A non-child item after a run of two or more writes the group first, then resets the
            // run state; after a lone child it only ends the run (issuedCard is the child that has
            // just started one).
            if (childCount > 1) {
            	groupedResult.add(new ChildGroup(issuedCard, childCount, aboutToExpire, notViewed));
            	prevParentCardHostId = 0;
            	childCount = 0;
            	issuedCard = null;
            	aboutToExpire = true;
            	notViewed = false;
            } else if (object != issuedCard) {
            	prevParentCardHostId = 0;
            	childCount = 0;
            }
			groupedResult.add(object);
    	}
		return groupedResult;
	}

	List buildCardListModelByCardName(List<? extends Card> cards) {
		List newModel = new ArrayList();
		Map<Object, Category> usedCategories = new HashMap();
		
		int categoryCounter = 0;
		for(Card card : cards){
		    // The header key is the first letter of the name in upper case, so names starting with
		    // a and A share one header.
		    String firstCardChar = card.getName().substring(0, 1).toUpperCase();
		    // Child cards never create a header of their own, though they still go into the model.
		    if(!usedCategories.containsKey(firstCardChar) && !skipCardCategory(card)){
		        Category category = new Category(categoryCounter++, firstCardChar);
		        newModel.add(category);
		        usedCategories.put(firstCardChar, category);
		    }
		    newModel.add(card);
		}
		
		Collections.sort(newModel, new CardListComparatorByCardName(usedCategories));
		return newModel;
	}
 	
    @SuppressWarnings("unchecked")
    List buildCardListModelByCategory(List<? extends Card> cards){
        List<Object> newModel = new ArrayList<Object>();
        Map<Object, Category> usedCategories = new HashMap<Object, Category>();
        Category fastAccessCategory = new Category(Category.FAST_ACCESS_CATEGORY_ID, getContext().getResources().getString(R.string.fast_access_category_title));
        CardManager cardManager = CardManager.getInstance();
        for(Card card: cards){
            // All fast-access cards go under one shared fast-access header instead of their own
            // category.
            Category category = card.isFastAccessCard() ? fastAccessCategory : cardManager.getCategory(card.getCategory());
            Long catHostId = new Long(category.getHostId());
            if(!usedCategories.containsKey(catHostId) && !skipCardCategory(card)){
                newModel.add(category);
                usedCategories.put(catHostId, category);
            }
            newModel.add(card);
        }
        Collections.sort(newModel, new CardListComparatorByCategory(usedCategories));
        return newModel;
    }

	private boolean skipCardCategory(Card card) {
		return card.hasParent();
	}

}
