/*
 * Orders a mixed list of type categories and cards by category name, with each category header
 * before its cards and cards of one category sorted by name. A card's category comes from its type
 * byte. In generic mode, the types collapse into two categories. For that reason
 * setGenericComparison must be set before sorting and left unchanged during the sort.
 */
package com.synovan.walgo.utils;

import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Category;

import java.util.Comparator;
import java.util.Map;

public class CardListComparatorByType implements Comparator<Object> {

    private boolean isGenericComparison;

    protected int EQUIVALENT = 0;
    protected int FOLLOWS = 1;
    protected int PRECEDES = -1;

    private final Map<Long, Category> categories;

    public CardListComparatorByType(Map<Long, Category> usedCategories) {
        this.categories = usedCategories;
    }

    public void setGenericComparison(boolean genericComparison) {
        isGenericComparison = genericComparison;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        if ((obj1 == null) || (obj2 == null))
            return PRECEDES;

        if (obj1 instanceof BaseCard && obj2 instanceof Category)
            return compareCardToCategory((BaseCard) obj1, (Category) obj2);

        if (obj1 instanceof Category && obj2 instanceof BaseCard)
            return -compareCardToCategory((BaseCard) obj2, (Category) obj1);

        if (obj1 instanceof Category && obj2 instanceof Category)
            return compareCategories((Category) obj1, (Category) obj2);

        if (obj1 instanceof BaseCard && obj2 instanceof BaseCard)
            return compareCards((BaseCard) obj1, (BaseCard) obj2);

        throw new ClassCastException(obj1.getClass() + "," + obj2.getClass());
    }

    private int compareCards(BaseCard card1, BaseCard card2) {
        int result = compareCategories(getCategory(card1.getType()), getCategory(card2.getType()));

        if (result == EQUIVALENT) {
            result = card1.getName().compareTo(card2.getName());
        }
        return result;
    }

    private int compareCategories(Category category1, Category category2) {
        // Both categories must be non-null; a type missing from the map gives null here and then a
        // NullPointerException.
        return category1.getName().compareTo(category2.getName());
    }

    private int compareCardToCategory(BaseCard card, Category category) {
        Category cardCategory = getCategory(card.getType());
        // Reference equality: a card sorts after its own category object, so headers come before
        // their cards.
        return cardCategory == category ? FOLLOWS :
                compareCategories(cardCategory, category);
    }

    private Category getCategory(byte type) {
        if(isGenericComparison){
            // in generic mode every type except 6 falls into the shared category 100
            if (type == BaseCard.TYPE_SECURE_CARD) {
                return categories.get(6L);
            }else{
                return categories.get(100L);
            }
        }else {
            // The cast to long makes the key box to Long; a plain byte would box to Byte and never
            // equal the map's Long keys.
            return categories.get((long) type);
        }
    }
}
