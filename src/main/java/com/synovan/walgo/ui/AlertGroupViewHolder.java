/*
 * Binds an alert-group list entry to a card row. The label shows the number of new alerts or, when
 * there are none, the number already viewed. The icon reflects the group's highest severity, and
 * the row background marks whether anything is new. It accepts only wrappers that hold a group, so
 * it pairs with the single-alert holder over the same wrapper type.
 */
package com.synovan.walgo.ui;

import android.content.res.Resources;
import android.view.View;

import com.synovan.walgo.R;
import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.domain.AlertGroup;
import com.synovan.walgo.utils.ActivityUtil;

public class AlertGroupViewHolder extends MockCardViewHolder {

    private final Resources res;

    public AlertGroupViewHolder(View v, Resources res) {
        super(v, false);
        this.res = res;
    }
    
    @Override
    public boolean isApplicableFor(Object item) {
        return item instanceof AlertListItemWrapper && ((AlertListItemWrapper)item).isAlertGroup();
    }

    @Override
    public void populateData(Object item) {
        AlertGroup alertGroup = (AlertGroup) ((AlertListItemWrapper)item).getItem();
        // The new-alert count drives all three choices below, so a group with 0 new alerts gets
        // the plain icon, the viewed label and the normal background.
        boolean hasNewAlerts = alertGroup.getNewAlerts() > 0;
        String text;
        if (hasNewAlerts) {
        	text = res.getString(R.string.alert_stats_new, alertGroup.getNewAlerts());
        } else {
        	text = res.getString(R.string.alert_stats_displayed, alertGroup.getViewed());
        }
    	getName().setText(text);
        
        // severity: 1 = generic, 2 = important, 3 = critical
        switch (alertGroup.getHighestSeverity()) {
        // A severity other than the three handled leaves the icon as it was, which on a reused row
        // is whatever the previous item set.
        case Alert.SEVERITY_GENERAL:
            getIcon().setImageResource(hasNewAlerts ? R.drawable.alert_generic_ovr : R.drawable.alert_generic);
            break;
        case Alert.SEVERITY_IMPORTANT:
            getIcon().setImageResource(hasNewAlerts ? R.drawable.alert_important_ovr : R.drawable.alert_important);
            break;
        case Alert.SEVERITY_CRITICAL:
            getIcon().setImageResource(hasNewAlerts ? R.drawable.alert_critical_ovr : R.drawable.alert_critical);
            break;
        }
        
        if(hasNewAlerts) {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_not_viewed_background));
        } else {
            view.setBackgroundDrawable(ActivityUtil.getContext().getResources().getDrawable(R.drawable.list_item_background));
        }
    }
}
