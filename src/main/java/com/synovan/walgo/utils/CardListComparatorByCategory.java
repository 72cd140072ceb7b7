/*
 * Orders a mixed list of Category headers and BaseCard entries so that each category comes right
 * before its cards. Categories sort by name, with the fast-access category pinned first. Cards
 * sort by category, then child cards stay after their parent, then by name and host id. A card's
 * category comes from getCardCategory, which subclasses override. Parent links come from the
 * shared CardManager instance, so its data must not change during a sort.
 */
package com.synovan.walgo.utils;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Category;

import java.util.Comparator;
import java.util.Map;

public class CardListComparatorByCategory implements Comparator<Object> {

    /**
     * Results returned by compare, where negative means the first argument sorts first.
     */
    protected int EQUIVALENT = 0;
    protected int FOLLOWS = 1;
    protected int PRECEDES = -1;

    /**
     * Keys are Objects: this class looks up Long ids, and the card-name subclass looks up String
     * letters.
     */
    protected final Map<Object,Category> categories;

    public CardListComparatorByCategory(Map<Object, Category> usedCategories) {
        this.categories = usedCategories;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // A null on either side gives PRECEDES, so compare(a, null) and compare(null, a) both
        // return -1.
        if ((obj1 == null) || (obj2 == null))
            return PRECEDES;

        if (obj1 instanceof BaseCard && obj2 instanceof Category)
            return compareCardToCategory((BaseCard) obj1, (Category) obj2);

        // Negating the card-first result keeps the order symmetric, so a category compared with
        // its own card gives PRECEDES.
        if (obj1 instanceof Category && obj2 instanceof BaseCard)
            return -compareCardToCategory((BaseCard) obj2, (Category) obj1);

        if (obj1 instanceof Category && obj2 instanceof Category)
            return compareCategories((Category) obj1, (Category) obj2);

        if (obj1 instanceof BaseCard && obj2 instanceof BaseCard)
            return compareCards((BaseCard) obj1, (BaseCard) obj2);

        throw new ClassCastException(obj1.getClass() + "," + obj2.getClass());
    }

    private int compareCards(BaseCard card1, BaseCard card2) {
        int result = compareCategories(getCardCategory(card1), getCardCategory(card2));

        if (result == EQUIVALENT){
            CardManager manager = CardManager.getInstance();

            BaseCard rootCard1 = null;
            BaseCard rootCard2 = null;

            // A null parent means a top-level card.
            rootCard1 = manager.getParent(card1);
            rootCard2 = manager.getParent(card2);

            // A child compared with its own parent follows it. Otherwise the child is compared
            // through its parent from here on, because card1 has already been replaced by the
            // parent.
            if(rootCard1 != null && rootCard2 == null){
                card1 = rootCard1;
                if(card1.getId() == card2.getId()){
                    result =  FOLLOWS;
                    return result;
                }
            }else if(rootCard2 != null && rootCard1 == null){
                card2 = rootCard2;
                if(card1.getId() == card2.getId()){
                    result =  PRECEDES;
                    return result;
                }
            }

            // Children of different parents sort by their parents' names; siblings, or pairs where
            // at most one card has a parent, sort by the cards as they now stand.
            if(rootCard1 != null && rootCard2 != null && rootCard1.getHostId() != rootCard2.getHostId()){
                result = compareCardsByNameThenHostId(rootCard1, rootCard2);
            } else{
                result = compareCardsByNameThenHostId(card1, card2);
            }

        }
        return result;
    }

    private int compareCardsByNameThenHostId(BaseCard card1, BaseCard card2) {
        int result = card1.getName().compareTo(card2.getName());

        if (result == EQUIVALENT){
            //add this part to make difference in cases if cards have equals names
            //if first card name equals to second,
            //sorting will be implemented by host_id of thous cards
            //to keep this cards into their initial positions of list

            long diff = card1.getHostId() - card2.getHostId();

            // E.g. two cards named "Visa" with host ids 5 and 9 give a diff of -4, so the first
            // PRECEDES.
            if(diff < 0){
                result = PRECEDES;
            }else if(diff > 0){
                result = FOLLOWS;
            }else{
                result = EQUIVALENT;
            }
        }
        return result;
    }

    private int compareCategories(Category category1, Category category2) {
        // Both categories must be non-null. The fast-access category sorts before every other
        // category, and two fast-access categories are equal.
        if(category1.getHostId() == Category.FAST_ACCESS_CATEGORY_ID && category2.getHostId() == Category.FAST_ACCESS_CATEGORY_ID){
            return EQUIVALENT;
        } else if(category1.getHostId() == Category.FAST_ACCESS_CATEGORY_ID){
            return PRECEDES;
        } else if(category2.getHostId() == Category.FAST_ACCESS_CATEGORY_ID){
            return FOLLOWS;
        }
        return category1.getName().compareTo(category2.getName());
    }

    private int compareCardToCategory(BaseCard card, Category category) {
        Category cardCategory = getCardCategory(card);
        // Reference equality: a card sorts after its own category object, so the header comes
        // first.
        return cardCategory == category ? FOLLOWS :
                compareCategories(cardCategory, category);
    }

    protected Category getCardCategory(BaseCard card) {

        CardManager manager = CardManager.getInstance();
        BaseCard parent = manager.getParent(card);

        Category category = null;

        // Walks up the parent chain recursively, so a child takes the category of its highest
        // ancestor that maps to one; the card's own category is used only when no ancestor does.
        if(parent != null){
            category = getCardCategory(parent);
            if(category != null){
                return category;
            }
        }

        if(card.isFastAccessCard()){
            // Long.valueOf makes the key a Long, so it can match Long keys in the Object-keyed
            // map; a missing key yields null.
            category = categories.get(Long.valueOf(Category.FAST_ACCESS_CATEGORY_ID));
        }else{
            category = categories.get(Long.valueOf(card.getCategory()));
        }

        return category;
    }

}
