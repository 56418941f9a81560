package com.zalnolio.camera.generatedocument.database;

import android.content.Context;

import com.lenovo.device.dolphin.sdk.model.DocType;

import org.greenrobot.greendao.database.Database;

/**
 * Open helper that, on a schema version change, keeps existing RecordDao and PaperDao rows instead
 * of losing them.
 */
public class DocumentOpenHelper extends DocumentDaoMaster.OpenHelper {

    public DocumentOpenHelper(Context context, String name) {
        super(context, name);
    }

    /**
     * 升级时迁移 RecordDao 与 PaperDao 对应的表。
     */
    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        // The parent runs before the migration, so the migration sees whatever tables the parent
        // left.
        super.onUpgrade(db, oldVersion, newVersion);

        // Every table is dropped and created anew, so each one is listed to carry its rows across.
        MigrationHelper.migrate(db, new MigrationHelper.MigrationListener() {

            @Override
            public void createAllTables(Database db, boolean ifNotExists) {
                DocumentDaoMaster.createAllTables(db, ifNotExists);
            }

            @Override
            public void dropAllTables(Database db, boolean ifExists) {
                DocumentDaoMaster.dropAllTables(db, ifExists);
            }
        }, RecordDao.class, PaperDao.class);
        // Rows from a version without TYPE are given one that the screens can show.
        db.execSQL("UPDATE " + RecordDao.TABLENAME + " SET " + RecordDao.Properties.type.columnName
                + " = ? WHERE " + RecordDao.Properties.type.columnName + " IS NULL",
                new Object[]{DocType.OTHERS.name()});
    }
}
