/*
 * Stores alerts as unencrypted JSON in the ALERTS table. DaoBaseJson does all the persistence;
 * this class supplies only the table name and a mapper that rebuilds an Alert from its JSON text.
 * A JSON parse failure is logged and rethrown as WalletRuntimeException, which getAlerts catches
 * per row, so the bad alert is left out of the list.
 */
package com.synovan.walgo.dao.impl;

import android.util.Log;

import com.synovan.walgo.dao.AlertDao;
import com.synovan.walgo.dao.DaoBaseJson;
import com.synovan.walgo.dao.RecordMapper;
import com.synovan.walgo.domain.Alert;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.util.List;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class AlertDaoImpl extends DaoBaseJson<Alert> implements AlertDao {

    private static final String LOGTAG = "AlertDaoImpl";
    private static final String RECORD_STORE_NAME = "ALERTS";
    /**
     * One mapper is shared by all instances, and it only forwards to deserialize.
     */
    private static RecordMapper<Alert> recordMapper = new RecordMapper<Alert>() {
        @Override
        public Alert mapRecord(long id, byte[] data) {
            return AlertDaoImpl.deserialize(id, data);
        }
    };

    @Override
    public String getTableName() {
        return RECORD_STORE_NAME;
    }

    @Override
    public void addAlert(Alert alert) {
        // Both add and update here pass encrypt false, so alerts are listed even when no session
        // is logged in.
        super.addRecord(alert, false);
    }

    @Override
    public void updateAlert(Alert alert) {
        super.updateRecord(alert, false);
    }

    @Override
    public void deleteAlert(Alert alert) {
        super.deleteRecord(alert.getId());
    }

    @Override
    public List<Alert> getAlerts() {
        return super.getAllRecords();
    }

    @Override
    protected RecordMapper<Alert> getRecordMapper() {
        return recordMapper;
    }

    private static Alert deserialize(long id, byte[] bytes) {
        try {
            Alert alert = new Alert(new JSONObject(new String(bytes)));
            alert.setId(id);
            return alert;
        } catch (JSONException e) {
            Log.e(LOGTAG, "deserialize():Failed to deserialize alert from JSON: " + e.getMessage());
            throw new WalletRuntimeException(e);
        }
    }

}
