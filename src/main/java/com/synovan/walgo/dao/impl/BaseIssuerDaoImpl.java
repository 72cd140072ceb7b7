/*
 * Persists issuers in whichever table a subclass names, storing each issuer as unencrypted JSON
 * through DaoBaseJson; DbContext.getIssuerDao supplies the two concrete table choices. Reads turn
 * JSON text back into an Issuer through a shared static mapper.
 */
package com.synovan.walgo.dao.impl;

import com.synovan.walgo.dao.DaoBaseJson;
import com.synovan.walgo.dao.IssuerDao;
import com.synovan.walgo.dao.RecordMapper;
import com.synovan.walgo.domain.Issuer;

import java.util.List;

import org.json.me.JSONObject;

public abstract class BaseIssuerDaoImpl extends DaoBaseJson<Issuer> implements IssuerDao {

    private static final String LOGTAG = "BaseIssuerDaoImpl";
    private static RecordMapper<Issuer> recordMapper = new RecordMapper<Issuer>() {
        @Override
        public Issuer mapRecord(long id, byte[] data) {
            return BaseIssuerDaoImpl.deserialize(id, data);
        }
    };

    @Override
    protected RecordMapper<Issuer> getRecordMapper() {
        return recordMapper;
    }

    private static Issuer deserialize(long id, byte[] bytes) {
        // Any exception thrown while parsing propagates: getIssuer passes it to the caller, while
        // getAll drops that row.
        Issuer issuer = new Issuer(new JSONObject(new String(bytes)));
        issuer.setId(id);
        return issuer;
    }

    @Override
    public void addIssuer(Issuer issuer) {
        super.addRecord(issuer, false);
    }

    @Override
    public List<Issuer> getAll() {
        return super.getAllRecords();
    }

    @Override
    public Issuer getIssuer(long rowId) {
        return super.getRecord(rowId);
    }

    @Override
    public void updateIssuer(Issuer issuer) {
        super.updateRecord(issuer, false);
    }

    @Override
    public void deleteAll() {
        // Deletes every row in the table, encrypted or not.
        super.deleteAll();
    }
}
