/*
 * Behaves exactly like RewardViewHolder, passing the view and highlight flag through unchanged.
 */
package com.synovan.walgo.ui;

import android.view.View;

public class ChildRewardViewHolder extends RewardViewHolder {

    public ChildRewardViewHolder(View v, boolean highlightNewItem) {
        super(v, highlightNewItem);
    }

}
