/*
 * Contract for list row holders: a caller asks isApplicableFor about an item, then calls
 * populateData to bind it.
 */
package com.synovan.walgo.ui;

public abstract class ViewHolder {

    public abstract void populateData(Object data);
    public abstract boolean isApplicableFor(Object data);
}
