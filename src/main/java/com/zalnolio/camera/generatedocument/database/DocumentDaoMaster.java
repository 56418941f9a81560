/*
 * Entry point to the greenDAO schema at version 2, which holds the PAPER and RECORD tables. The
 * constructor registers both DAO classes, and the static helpers create or drop both tables in one
 * step. OpenHelper builds the tables when the database is first created. Every session created
 * here shares the registered DAO configuration.
 */
package com.zalnolio.camera.generatedocument.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 2): knows all DAOs.
 */

public class DocumentDaoMaster extends AbstractDaoMaster {
    public DocumentDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DocumentDaoMaster(Database db) {
        // The version passed here must match the one OpenHelper passes.
        super(db, 2);

        registerDaoClass(PaperDao.class);
        registerDaoClass(RecordDao.class);
    }

    /**
     * ifNotExists adds IF NOT EXISTS to each table and index statement, so passing true makes
     * repeated calls harmless.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        PaperDao.createTable(db, ifNotExists);
        RecordDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        PaperDao.dropTable(db, ifExists);
        RecordDao.dropTable(db, ifExists);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, 2);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version 2");
            // Passes false because onCreate runs only for a new database, where no tables exist
            // yet.
            createAllTables(db, false);
        }
    }

    @Override
    public AbstractDaoSession newSession() {
        return createSession();
    }

    @Override
    public AbstractDaoSession newSession(IdentityScopeType type) {
        return createSession(type);
    }

    public DocumentDaoSession createSession() {
        // With the Session identity scope, loading the same key twice in one session returns the
        // same object instance.
        return new DocumentDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DocumentDaoSession createSession(IdentityScopeType type) {
        return new DocumentDaoSession(db, type, daoConfigMap);
    }

}
