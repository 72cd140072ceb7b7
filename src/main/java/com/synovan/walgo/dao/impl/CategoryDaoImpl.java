/*
 * Keeps categories as unencrypted JSON in the category table. DaoBaseJson does the storage; this
 * class supplies the table name and a shared mapper that rebuilds a Category. A lookup by row id
 * returns null when the row is missing. Parse failures are logged and rethrown as
 * WalletRuntimeException, which listing tolerates by skipping that row.
 */
package com.synovan.walgo.dao.impl;

import android.util.Log;

import com.synovan.walgo.dao.CategoryDao;
import com.synovan.walgo.dao.DaoBaseJson;
import com.synovan.walgo.dao.RecordMapper;
import com.synovan.walgo.domain.Category;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.util.List;

import org.json.me.JSONException;
import org.json.me.JSONObject;

public class CategoryDaoImpl extends DaoBaseJson<Category> implements CategoryDao {

    private static final String LOGTAG = "CategoryDaoImpl";
    private static final String DATABASE_TABLE = "category";
    private static RecordMapper<Category> recordMapper = new RecordMapper<Category>() {
        @Override
        public Category mapRecord(long id, byte[] data) {
            return CategoryDaoImpl.deserialize(id, data);
        }
    };

    @Override
    public String getTableName() {
        return DATABASE_TABLE;
    }

    @Override
    protected RecordMapper<Category> getRecordMapper() {
        return recordMapper;
    }

    private static Category deserialize(long id, byte[] bytes) {
        try {
            Category category = new Category(new JSONObject(new String(bytes)));
            category.setId(id);
            return category;
        } catch (JSONException e) {
            Log.e(LOGTAG, "deserialize():Failed to deserialize category from JSON: " + e.getMessage());
            throw new WalletRuntimeException(e);
        }
    }

    @Override
    public void addCategory(Category cat) {
        // Both add and update pass encrypt false, so categories stay readable without a logged-in
        // session.
        super.addRecord(cat, false);
    }

    @Override
    public List<Category> getAll() {
        return super.getAllRecords();
    }

    @Override
    public Category getCategory(long rowId) {
        // Unlike getAll, this does not check the login state; it reads the row whatever its enc
        // flag.
        return super.getRecord(rowId);
    }

    @Override
    public void updateCategory(Category cat) {
        super.updateRecord(cat, false);
    }

}
