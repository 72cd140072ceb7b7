/*
 * Binds a ChildGroup entry to a card row, showing a shared child-cards image and a label with the
 * group's size. The text turns red when the group is about to expire, and the background shows
 * whether any child is unviewed.
 */
package com.synovan.walgo.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.BaseCard;
import com.synovan.walgo.domain.ChildGroup;
import com.synovan.walgo.utils.ActivityUtil;

public class ChildGroupViewHolder extends MockCardViewHolder {
    
    public static final int EXPIRED_COLOR = 0xffff0000;
    
    /**
     * Decoded once and shared by every instance, since the same image is shown for every group.
     */
    private static Bitmap image;
    private final Resources res;
    private final int defaultColor;
    
    public ChildGroupViewHolder(View v, Resources res) {
        super(v, true);
        // Read before any color is set, so that rows reused after showing red text can be
        // restored.
        defaultColor = name.getCurrentTextColor();
        this.res = res;
        if(image == null) {
            image = BitmapFactory.decodeResource(res, R.drawable.child_cards);
        }
    }

    @Override
    public boolean isApplicableFor(Object item) {
        // type 5 marks a child group entry
        return item instanceof BaseCard && ((BaseCard)item).getType() == BaseCard.TYPE_CHILD_GROUP;
    }

    @Override
    public void populateData(Object item) {
        // The cast relies on TYPE_CHILD_GROUP items being ChildGroup instances.
        ChildGroup childGroup = (ChildGroup) item;
        getIcon().setImageBitmap(image);
        getName().setText(res.getString(R.string.reward_group_label, childGroup.getSize()));
        if(childGroup.isAboutToExpire()) {
            name.setTextColor(EXPIRED_COLOR);
        } else {
        	name.setTextColor(defaultColor);
        }
        
        if(childGroup.isNotViewed()) {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_not_viewed_background));
        }
        else {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_background));
        }
    }
}
