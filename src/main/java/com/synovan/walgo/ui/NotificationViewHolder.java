/*
 * Shows notification rows with the card row layout. The name is colored by settled state instead
 * of expiry, and the number field is hidden unless the item is new and highlighting is on.
 */
package com.synovan.walgo.ui;

import android.view.View;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Notification;
import com.synovan.walgo.utils.ActivityUtil;

public class NotificationViewHolder extends MockCardViewHolder {


    public static final int NOT_SETTLED_COLOR =  ActivityUtil.getContext().getResources().getColor(R.color.notification_not_settled);
    private static final int DEFAULT_COLOR = ActivityUtil.getContext().getResources().getColor(R.color.reward_name);

    public NotificationViewHolder(View v, boolean highlightNewItem) {
        super(v, highlightNewItem);
    }

    @Override
    protected int getCardNameColor(Card card) {
        Notification notification = (Notification) card;
        // Unsettled notifications get NOT_SETTLED_COLOR whatever their expiry. Settled ones get
        // the reward name color declared here, which hides the parent's own DEFAULT_COLOR.
        return notification.isSettled() ? DEFAULT_COLOR : NOT_SETTLED_COLOR;
    }

    @Override
    public boolean isApplicableFor(Object data) {
        // type 8 marks notifications
        return data instanceof BaseCard && ((BaseCard)data).getType() == BaseCard.TYPE_NOTIFICATION;
    }

    @Override
    protected void populateCardNumberFieldContent(Card card) {
        // Unlike the parent, this has no null check and no requestLayout, so the row layout must
        // contain the number view.
        cardNumberView.setVisibility(View.GONE);
    }
}
