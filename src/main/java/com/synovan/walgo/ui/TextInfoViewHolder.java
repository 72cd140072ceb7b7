/*
 * Binds a TextInfoField to a row with two texts, writing its description and value into the views
 * found by id at construction.
 */
package com.synovan.walgo.ui;

import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.TextInfoField;

public class TextInfoViewHolder extends ViewHolder {
    private final TextView description;
    private final TextView value;

    public TextInfoViewHolder(View v) {
        description = (TextView) v.findViewById(R.id.descriptionText);
        value = (TextView) v.findViewById(R.id.valueText);
    }

    @Override
    public void populateData(Object data) {
        // Other types throw ClassCastException here; isApplicableFor is the check for choosing
        // this holder.
        TextInfoField field = (TextInfoField) data;
        value.setText(field.getValue());
        description.setText(field.getDescription());
    }

    public boolean isApplicableFor(Object data) {
        return data instanceof TextInfoField;
    }
}
