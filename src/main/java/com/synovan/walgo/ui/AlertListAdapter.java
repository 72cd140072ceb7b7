/*
 * Builds the list model for an alerts-only screen. Every visible alert from CardManager becomes
 * its own wrapper, the wrappers are ordered by host id, and a single alerts header goes on top.
 * The card list the base class passes in is not used.
 */
package com.synovan.walgo.ui;

import android.content.Context;

import com.synovan.walgo.CardManager;
import com.synovan.walgo.R;
import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.domain.Card;
import com.synovan.walgo.domain.Category;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertListAdapter extends IncomingCardListAdapter {

	public AlertListAdapter(Context c) {
		super(c);
	}

    protected boolean isHighlightNewItems() {
    	return true;
    }

	protected int getCategoryViewId() {
		return R.layout.card_list_category;
	}

	List buildCardListModel(List<? extends Card> cards) {
		return buildAlertListModelByHostId(CardManager.getInstance().getVisibleAlerts());
	}

	@SuppressWarnings("unchecked")
    private List buildAlertListModelByHostId(List<Alert> alerts) {
    	// Capacity leaves room for the header that is added at the end.
    	List result = new ArrayList(alerts.size() + 1);
    	for(Alert alert: alerts){
    		result.add(new AlertListItemWrapper(alert));
    	}
    	
    	// Orders alerts by descending host id.
    	Collections.sort(result, new Comparator() {
    			
				private static final int FOLLOWS = 1;
				private static final int EQUIVALENT = 0;
				private static final int PRECEDES = -1;

				public int compare(Object o1, Object o2) {
    				// If either item is null, the pair is reported as FOLLOWS.
    				int result = FOLLOWS;
    				if (o1 != null && o2 != null) {
    					long hostId1 = ((Alert) ((AlertListItemWrapper) o1).getItem()).getHostId();
    					long hostId2 = ((Alert) ((AlertListItemWrapper) o2).getItem()).getHostId();
    					// For host ids 7 and 3, hostIdDiff is 3 - 7 = -4, so 7 precedes 3.
    					long hostIdDiff = hostId2 - hostId1;
						result = (hostIdDiff < 0) ? PRECEDES : (hostIdDiff == 0) ? EQUIVALENT : FOLLOWS;
    				}
    				return result;
    			}	
    			
    		});
    	
    	// An empty alert list yields an empty model with no header.
    	if(!result.isEmpty()){
    		Category alertCategory = new Category(Category.ALERT_CATEGORY_ID, getContext().getString(R.string.alerts_category_title));
    		result.add(0, alertCategory);
    	}    
 		return result;

    }

}
