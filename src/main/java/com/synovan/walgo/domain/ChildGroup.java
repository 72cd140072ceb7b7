package com.synovan.walgo.domain;

import android.graphics.Bitmap;

/**
 * Helper class to group child cards to single group and keep information about total number of cards in group
 * and emulate expiration date feature.
 *
 */
public class ChildGroup extends IssuedCard {


    private static final long serialVersionUID = 1307403410624891485L;

    /**
     * Static field shared by all groups and never assigned here, so getSmallImage returns null
     * unless it is set elsewhere in this class.
     */
    private static Bitmap smallImage;
    /**
     * This value replaces the date-based warning: isAboutToExpire returns it directly.
     */
    private final boolean isGroupExpired;
    private int size = 1;

    public ChildGroup(IssuedCard parent, int size, boolean isGroupExpired, boolean isGroupHasNotViewed) {
        super(parent);
        // The type is reset after the copy, because IssuedCard(parent) starts from the parent's
        // fields.
        setType(BaseCard.TYPE_CHILD_GROUP);
        this.size = size;
        this.isGroupExpired = isGroupExpired;
        setNotViewed(isGroupHasNotViewed);
    }


    public int getSize() {
        return size;
    }

    @Override
    public Bitmap getSmallImage() {
        return smallImage;
    }

    @Override
    public boolean isAboutToExpire() {
        return isGroupExpired;
    }
}
