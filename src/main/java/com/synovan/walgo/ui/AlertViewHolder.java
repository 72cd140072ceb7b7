/*
 * Binds a wrapper holding one alert to a card row, showing its message plus a severity icon and a
 * background that both depend on whether the alert has been viewed.
 */
package com.synovan.walgo.ui;

import android.view.View;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.utils.ActivityUtil;

public class AlertViewHolder extends MockCardViewHolder {

    public AlertViewHolder(View v) {
        super(v, false);
    }
    
    @Override
    public boolean isApplicableFor(Object item) {
        return item instanceof AlertListItemWrapper && ((AlertListItemWrapper)item).isSingleAlert();
    }

    @Override
    public void populateData(Object item) {
        // The cast holds because isApplicableFor admits only wrappers in single-alert mode.
        Alert alert = (Alert) ((AlertListItemWrapper)item).getItem();
        getName().setText(alert.getMessage());
        
        // severity: 1 = generic, 2 = important, 3 = critical
        switch (alert.getSeverity()) {
        case Alert.SEVERITY_GENERAL:
            // The _ovr icon is used for an unviewed alert, mirroring the group holder, where it
            // marks new alerts.
            getIcon().setImageResource(alert.isViewed() ? R.drawable.alert_generic : R.drawable.alert_generic_ovr);
            break;
        case Alert.SEVERITY_IMPORTANT:
            getIcon().setImageResource(alert.isViewed() ? R.drawable.alert_important : R.drawable.alert_important_ovr);
            break;
        case Alert.SEVERITY_CRITICAL:
            getIcon().setImageResource(alert.isViewed() ? R.drawable.alert_critical : R.drawable.alert_critical_ovr);
            break;
        }

        // Unviewed alerts get the not-viewed background; both branches set a drawable, so a reused
        // row never keeps the previous item's background.
        if(!alert.isViewed()) {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_not_viewed_background));
        } else {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_background));
        }
    }
}
