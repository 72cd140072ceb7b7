package com.synovan.walgo;

import com.synovan.walgo.domain.Alert;

/**
 * An AlertChangeListener can register at the CardManager, and receive event updates on Alert changes
 */
public interface AlertChangeListener {

    /**
     * This method is called when a new Alert is added
     *
     * @param alert The newly added Alert
     */
    public void alertCreated(Alert alert);

    /**
     * This method is called when an Alert is updated
     *
     * @param alert The changed Alert
     */
    public void alertUpdated(Alert alert);

    /**
     * This method is called when an Alert is deleted
     *
     * @param alert The deleted alert
     */
    public void alertDeleted(Alert alert);
}
