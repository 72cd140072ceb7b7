/*
 * Shows reward rows with the card row layout, changing only how the name is colored and which
 * items the holder accepts.
 */
package com.synovan.walgo.ui;

import android.view.View;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Reward;
import com.synovan.walgo.utils.ActivityUtil;

public class RewardViewHolder extends MockCardViewHolder {


    private static final int DEFAULT_COLOR = ActivityUtil.getContext().getResources().getColor(R.color.reward_name);

    public RewardViewHolder(View v, boolean highlightNewItem) {
        super(v, highlightNewItem);
    }

    @Override
    protected int getCardNameColor(Card card) {
        Reward reward = (Reward) card;
        // A reward that is about to expire or already used gets the parent's expired color, and
        // any other reward gets the reward name color. The suspended and expired flags the parent
        // checks are not consulted.
        return reward.isAboutToExpire() || reward.isUsed() ? getExpiredColor() : DEFAULT_COLOR;
    }

    @Override
    public boolean isApplicableFor(Object data) {
        // type 4 marks rewards
        return data instanceof BaseCard && ((BaseCard)data).getType() == BaseCard.TYPE_REWARD;
    }
}
