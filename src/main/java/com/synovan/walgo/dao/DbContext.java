/*
 * Owns the app's single SQLite database. init creates the one instance from a Context, and
 * getInstance hands it to every DAO. The inner helper creates or upgrades the six identical
 * id/enc/data tables listed in tables. init must run once before any DAO touches the database, and
 * close drops the instance so that a new init is needed afterwards. The class can also wipe only
 * the encrypted rows or delete the whole database file, and it builds issuer DAOs bound to one of
 * two tables.
 */
package com.synovan.walgo.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.synovan.walgo.dao.impl.BaseIssuerDaoImpl;
import com.synovan.walgo.utils.WalletRuntimeException;

import java.text.MessageFormat;

public class DbContext {

    private static final String LOGTAG = "DbContext";

    private static final String DATABASE_NAME = "Walgo";
    private static final int DATABASE_VERSION = 3;
    /**
     * MessageFormat replaces {0} with a table name, so every table shares this layout.
     */
    private static final String DATABASE_CREATE = "create table {0} (id integer primary key autoincrement, enc integer not null, data blob not null);";
    /**
     * Removes only rows whose enc flag is 1, leaving plain rows intact.
     */
    private static final String DELETE_ENCRYPTED_RECORDS = "delete from {0} where 1 = enc";

    private static DbContext instance;

    private final DatabaseHelper dbHelper;
    private final Context context;
    private SQLiteDatabase db;

    public static DbContext init(Context context) {
        // A second init throws. After close() the instance is null again, and init may then run
        // once more.
        if (instance != null) throw new WalletRuntimeException("DbContext has already been initialized");
        instance = new DbContext(context);
        return instance;
    }

    public static DbContext getInstance() {
        if (instance == null) throw new WalletRuntimeException("DbContext has to be initialized first");
        return instance;
    }

    private DbContext(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }

    //---opens the database---
    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    //---closes the database---
    public static void close() {
        if (instance != null) {
            Log.d(LOGTAG, "Closing database");
            instance.dbHelper.close();
            instance = null;
        }
    }

    public SQLiteDatabase getDatabase() {
        // Calls open on each access. The helper's getWritableDatabase creates or upgrades the
        // schema on first use and otherwise returns the database it already has open.
        open();
        return db;
    }

    public void deleteDatabase() {
        // Closing first releases the helper's connection and clears the singleton, so getInstance
        // throws until init is called again.
        close();
        boolean success = context.deleteDatabase(DATABASE_NAME);
        Log.i(LOGTAG, "Database deleted: " + success);
    }

    public void deleteEncryptedData() {
        for (String tableName : tables) {
            Log.i(LOGTAG, "deleteEncryptedData: " + tableName);
            getDatabase().execSQL(MessageFormat.format(DELETE_ENCRYPTED_RECORDS, tableName));
        }
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i(LOGTAG, "Creating database");
            for (String tableName : tables) {
                db.execSQL(MessageFormat.format(DATABASE_CREATE, tableName));
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(LOGTAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

            // Upgrades are cumulative: a version 1 database gets both issuers and reward_issuers,
            // and a version 2 database gets only reward_issuers. Either way it ends up matching
            // what onCreate builds for version 3.
            if (oldVersion < 2) {
                Log.d(LOGTAG, "creating table 'issuers'");
                db.execSQL(MessageFormat.format(DATABASE_CREATE, "issuers"));
            }

            if (oldVersion < 3) {
                Log.d(LOGTAG, "creating table 'reward_issuers'");
                db.execSQL(MessageFormat.format(DATABASE_CREATE, "reward_issuers"));
            }
        }
    }

    private static final String[] tables = new String[]{
            "category",
            "cards",
            "images",
            "alerts",
            "issuers",
            "reward_issuers"
    };

    public static IssuerDao getIssuerDao(boolean reward) {
        // Each call returns a new anonymous DAO whose only difference is the table it reads and
        // writes.
        return !reward ?
                new BaseIssuerDaoImpl() {
                    @Override
                    public String getTableName() {
                        return "issuers";
                    }
                }
                :
                new BaseIssuerDaoImpl() {
                    @Override
                    public String getTableName() {
                        return "reward_issuers";
                    }
                };
    }

}
