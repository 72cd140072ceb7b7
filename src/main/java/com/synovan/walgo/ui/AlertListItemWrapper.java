/*
 * Holds either one alert or one alert group behind a flag, so view holders can ask which kind it
 * holds and cast getItem() accordingly.
 */
package com.synovan.walgo.ui;

import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.domain.AlertGroup;

import java.util.List;

public class AlertListItemWrapper {
	
	private Alert alert;
	private AlertGroup alertGroup;
	private boolean isGroup;
	
	public AlertListItemWrapper(Alert alert) {
		this.alert = alert;
	}
	   
	public AlertListItemWrapper(AlertGroup alertGroup) {
		this.alertGroup = alertGroup;
		isGroup = true;
	}
	
	public AlertListItemWrapper(List<Alert> alertList) {
		setItem(alertList);
	}
	
	public void setItem(List<Alert> alertList) {
		// A one-element list is kept as a single alert; any other size, including empty, is
		// wrapped in a new AlertGroup.
		if(alertList.size() == 1) {
			alert = alertList.get(0);
			isGroup = false;
		}
		else {
			alertGroup = new AlertGroup(alertList);
			isGroup = true;
		}
	}

	public void setItem(Alert alert) {
		this.alert = alert;
		this.alertGroup = null;
		this.isGroup = false;
	}

	public void setItem(AlertGroup alertGroup) {
		this.alertGroup = alertGroup;
		this.alert = null;
		isGroup = true;
	}

	public boolean isSingleAlert () {
		return !isGroup;
	}
	
	public boolean isAlertGroup () {
		return isGroup;
	}
	
	public Object getItem() {
		// Only the field matching the flag is returned, whatever the other field holds.
		return isGroup ? alertGroup : alert;
	}

}
