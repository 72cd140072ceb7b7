/*
 * Groups cards under letter categories instead of stored category ids, reusing the parent
 * comparator's ordering and changing only how a card finds its category.
 */
package com.synovan.walgo.utils;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Category;

import java.util.Comparator;
import java.util.Map;

public class CardListComparatorByCardName extends CardListComparatorByCategory implements Comparator<Object> {

    public CardListComparatorByCardName(Map<Object, Category> usedCategories) {
        super(usedCategories);
    }

    @Override
    protected Category getCardCategory(BaseCard card) {

        CardManager manager = CardManager.getInstance();

        BaseCard parent = manager.getParent(card);
        if(parent != null){
            Category category = getCardCategory(parent);
            if(category != null){
                return category;
            }
        }

        // The key is the uppercased first letter as a String, e.g. "visa" gives "V"; an empty name
        // throws StringIndexOutOfBoundsException.
        return categories.get(card.getName().substring(0, 1).toUpperCase());
    }
}
