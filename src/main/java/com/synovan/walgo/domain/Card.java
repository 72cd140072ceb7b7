/*
 * Card adds an in-memory small bitmap to BaseCard; each constructor passes its card data straight
 * to BaseCard. The bitmap is not written by BaseCard.toJSON, so a card rebuilt from JSON has no
 * small image until setSmallImage is called.
 */
package com.synovan.walgo.domain;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a bank or loyalty card
 */
public class Card extends BaseCard implements Serializable {

    private static final long serialVersionUID = 1917467754456082260L;

    /**
     * Volatile, so a bitmap set on one thread is seen by others without locking.
     */
    private volatile Bitmap smallImage;

    public Card(byte type) {
        super(type);
    }

    public Card(int id, int categoryId, String name, String number, Bitmap smallImage, boolean fastAccessCard, boolean encrypted, Date expirationDate, String url, int state, long hostId, long programId, boolean shareable, String shareUrl, boolean copyable, boolean transferable) {
        super(id, categoryId, name, number, fastAccessCard, encrypted, expirationDate, state, hostId, programId, shareable, shareUrl, copyable, transferable);
        this.smallImage = smallImage;
    }

    /**
     * smallImage starts null, and type is TYPE_MOCK_CARD because the BaseCard copy does not take
     * it.
     */
    public Card(BaseCard base) {
        super(base);
    }

    public Bitmap getSmallImage() {
        return smallImage;
    }

    public void setSmallImage(Bitmap smallImage) {
        this.smallImage = smallImage;
    }
}
