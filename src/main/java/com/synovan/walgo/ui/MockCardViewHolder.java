/*
 * Binds a Card to a list row: populateData casts the item to Card and runs four protected steps in
 * a fixed order (background, name, number field, icon), and subclasses override these steps to
 * change colors or number handling. The highlightNewItem flag is fixed at construction and
 * combines with the card's not-viewed state to choose both the highlighted background and the new
 * label. Colors are read from resources once, when the class loads, so ActivityUtil must already
 * have a context by then. isApplicableFor picks this holder for MockCard items.
 */
package com.synovan.walgo.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.MockCard;
import com.synovan.walgo.utils.ActivityUtil;

public class MockCardViewHolder extends CategoryViewHolder {
    protected static final int NEW_ITEM_NUMBER_COLOR = ActivityUtil.getContext().getResources().getColor(R.color.card_number_new);
    private static final int EXPIRED_COLOR = ActivityUtil.getContext().getResources().getColor(R.color.card_name_expired);
    private static final int DEFAULT_COLOR = ActivityUtil.getContext().getResources().getColor(R.color.card_name);
    private final ImageView icon;
    protected final TextView cardNumberView;
    /**
     * Only when true do not-viewed cards get the highlighted background and new label; when false,
     * every card is drawn as viewed.
     */
    private boolean highlightNewItem = false;

    public MockCardViewHolder(View v, boolean highlightNewItem) {
        super(v);
        icon = (ImageView) v.findViewById(R.id.thumbnail);
        cardNumberView = (TextView) v.findViewById(R.id.card_number);
        this.highlightNewItem = highlightNewItem;
    }

    @Override
    public void populateData(Object data) {
        // Non-Card data throws ClassCastException here, so isApplicableFor should match before
        // this is called.
        Card card = (Card) data;
        paintBackground(card);
        populateNameField(card);
        populateCardNumberField(card);
        populateIconField(card);
    }

    protected void paintBackground(Card card) {
        // Uses the same test as populateCardNumberField, so the highlighted background and the new
        // label always appear together.
        if (card.isNotViewed() && highlightNewItem) {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_not_viewed_background));
        } else {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_background));
        }
    }

    protected void populateCardNumberField(Card card) {
        if (card.isNotViewed() && highlightNewItem) {
            populateCardNumberNew();
        } else {
            populateCardNumberFieldContent(card);
        }
    }

    protected void populateCardNumberFieldContent(Card card) {
        // The row layout may lack R.id.card_number, in which case findViewById returned null and
        // the step is skipped.
        if (cardNumberView != null) {
            cardNumberView.setVisibility(View.GONE);
            // Asks the row to measure again now that the number view no longer takes space.
            cardNumberView.requestLayout();
        }
    }

    protected void populateCardNumberNew() {
        if (cardNumberView != null) {
            cardNumberView.setVisibility(View.VISIBLE);
            cardNumberView.setText(R.string.card_new_item);
        }
    }

    @Override
    public boolean isApplicableFor(Object data) {
        return data instanceof MockCard;
    }

    public ImageView getIcon() {
        return icon;
    }

    protected void populateNameField(Card card) {
        final int color = getCardNameColor(card);
        // The color comes from the overridable getCardNameColor, so subclasses can recolor the
        // name without changing this method.
        name.setTextColor(color);
        name.setText(card.getName());
    }

    protected int getCardNumberColor(Card card) {
        return card.isExpired() || card.isSuspended() ? getExpiredColor() : getDefaultColor();
    }

    protected int getCardNameColor(Card card) {
        // An expired or suspended card gets the expired color; for example, a suspended but
        // unexpired card still shows EXPIRED_COLOR.
        return card.isExpired() || card.isSuspended() ? getExpiredColor() : getDefaultColor();
    }

    protected void populateIconField(Card card) {
        icon.setImageBitmap(card.getSmallImage());
    }

    /**
     * Subclasses reach the private color constants only through these getters.
     */
    protected int getDefaultColor() {
        return DEFAULT_COLOR;
    }

    protected int getExpiredColor() {
        return EXPIRED_COLOR;
    }

}
