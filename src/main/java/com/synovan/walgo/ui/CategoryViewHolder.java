/*
 * Binds a Category header row by writing the category's name into the view's name text field, and
 * accepts any Category item.
 */
package com.synovan.walgo.ui;

import android.view.View;
import android.widget.TextView;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Category;

public class CategoryViewHolder extends ViewHolder {

    protected final TextView name;
    
    /**
     * The row's root view is kept for subclasses.
     */
    protected View view;
    
    public CategoryViewHolder(View v) {
        this.name = (TextView) v.findViewById(R.id.name);
        this.view = v;
    }

    @Override
    public boolean isApplicableFor(Object item) {
        return item instanceof Category;
    }

    @Override
    public void populateData(Object item) {
        name.setText(((Category) item).getName());
    }

    protected TextView getName() {
        return name;
    }
}
