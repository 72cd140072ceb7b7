/*
 * Storage operations for alerts: adding, updating and deleting one alert, and listing them all.
 */
package com.synovan.walgo.dao;

import com.synovan.walgo.domain.Alert;

import java.util.List;

public interface AlertDao {

    void addAlert(Alert alert);

    void updateAlert(Alert alert);

    void deleteAlert(Alert alert);

    List<Alert> getAlerts();

}
