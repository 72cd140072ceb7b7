/*
 * Binds a SecureCard row by setting only its name and background. Unlike the mock card holder it
 * has no icon or number field, and it highlights not-viewed cards with no flag to turn that off.
 */
package com.synovan.walgo.ui;

import android.view.View;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.SecureCard;
import com.synovan.walgo.utils.ActivityUtil;

public class SecureCardViewHolder extends CategoryViewHolder {
    public SecureCardViewHolder(View v) {
        super(v);
    }

    @Override
    public void populateData(Object data) {
        Card card = (Card) data;
        name.setText(card.getName());

        // Both branches set a drawable, so a holder bound again never keeps the background from
        // its earlier state.
        if (card.isNotViewed()) {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_not_viewed_background));
        } else {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_background));
        }
    }

    @Override
    public boolean isApplicableFor(Object data) {
        return data instanceof SecureCard;
    }

}
