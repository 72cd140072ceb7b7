/*
 * Builds the model for a list of child cards, placing each card under its own category's header,
 * with no fast-access section, child grouping or alert entries. Unlike in the parent adapter,
 * child cards do create headers here.
 */
package com.synovan.walgo.ui;

import android.content.Context;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Category;
import com.synovan.walgo.utils.CardListComparatorByCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChildCardListAdapter extends CardListAdapter {

	public ChildCardListAdapter(Context c) {
		super(c);
	}

	List buildCardListModel(List<? extends Card> cards) {
		List newModel = new ArrayList();
		Map<Object, Category> usedCategories = new HashMap();
		
		CardManager cardManager = CardManager.getInstance();
		for(Card card : cards){
		    Category category = cardManager.getCategory(card.getCategory());
		    Long catHostId = new Long(category.getHostId());
		    if(!usedCategories.containsKey(catHostId)){
		        newModel.add(category);
		        usedCategories.put(catHostId, category);
		    }
		    newModel.add(card);
		}
		
		Collections.sort(newModel, new CardListComparatorByCategory(usedCategories){
			
            @Override
            protected Category getCardCategory(BaseCard card) {
                // Cards are matched to headers by their raw category id, boxed as Long to match
                // the map keys built above.
                return categories.get(new Long(card.getCategory()));
            }
		});
		return newModel;
	}

}
