package com.synovan.walgo;

import com.synovan.walgo.domain.BaseCard;

/**
 * A CardChangeListener can register at the CardManager, and receive event updates on card changes.
 * The events may arrive on a background thread.
 */
public interface CardChangeListener {

    /**
     * This method is called when a new card is added
     *
     * @param card The newly added card
     */
    public void cardCreated(BaseCard card);

    /**
     * This method is called when a card is updated
     *
     * @param card The changed card
     */
    public void cardUpdated(BaseCard card);

    /**
     * This method is called when a card is deleted
     *
     * @param card The deleted card
     */
    public void cardDeleted(BaseCard card);

    /**
     * This method is called when all cards were loaded again
     */
    public void cardsReloaded();
}
