/*
 * Maps PaperEntity objects to the PAPER table for greenDAO. createTable and dropTable manage the
 * schema. The bindValues overloads write an entity's fields into statement slots 1 to 4, and the
 * readEntity overloads read the same four columns back by cursor offset. Column order in
 * createTable, the Properties ordinals, the bind slots and the cursor offsets must all agree. A
 * UuidConverter turns the UUID into text and back.
 */
package com.zalnolio.camera.generatedocument.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.UUID;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class PaperDao extends AbstractDao<PaperEntity, Long> {

    public static final String TABLENAME = "PAPER";

    /**
     * One converter per DAO instance, used by both the bind path and the read path.
     */
    private final UuidConverter uuidConverter = new UuidConverter();

    public static class Properties {
        /**
         * The ordinal, the first argument, is the column position and matches the cursor offset
         * used in readEntity.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property className = new Property(2, String.class, "className", false, "CLASS_NAME");
        public final static Property subjectName = new Property(3, String.class, "subjectName", false, "SUBJECT_NAME");
    };


    public PaperDao(DaoConfig config, DocumentDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is reused for the index, so true lets this run against an existing
        // schema without error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"PAPER\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"CLASS_NAME\" TEXT NOT NULL ," + // 2: className
                "\"SUBJECT_NAME\" TEXT NOT NULL );"); // 3: subjectName
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_PAPER_UUID ON \"PAPER\"" +
                " (\"UUID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PAPER\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, PaperEntity entity) {
        // The statement is reused, so it is cleared first. Any slot skipped below for a null value
        // is then written as NULL instead of carrying the previous entity's binding.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            // For a new entity slot 1 stays unbound, so NULL goes into the AUTOINCREMENT key and
            // SQLite assigns the id. updateKeyAfterInsert then stores that id.
            stmt.bindLong(1, id);
        }

        UUID uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuidConverter.uuidToString(uuid));
        }
        // Slots 3 and 4 fill the NOT NULL CLASS_NAME and SUBJECT_NAME columns from getPrimaryPath
        // and getSecondaryPath.
        stmt.bindString(3, entity.getPrimaryPath());
        stmt.bindString(4, entity.getSecondaryPath());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PaperEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        UUID uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuidConverter.uuidToString(uuid));
        }
        stmt.bindString(3, entity.getPrimaryPath());
        stmt.bindString(4, entity.getSecondaryPath());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public PaperEntity readEntity(Cursor cursor, int offset) {
        // Offsets 0 to 3 follow createTable's column order. offset shifts them when the entity's
        // columns do not start at cursor index 0.
        PaperEntity entity = new PaperEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : uuidConverter.stringToUuid(cursor.getString(offset + 1)), // uuid
                cursor.getString(offset + 2), // className
                cursor.getString(offset + 3) // subjectName
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, PaperEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : uuidConverter.stringToUuid(cursor.getString(offset + 1)));
        // CLASS_NAME and SUBJECT_NAME go back into the primary and secondary path fields,
        // mirroring bindValues.
        entity.setPrimaryPath(cursor.getString(offset + 2));
        entity.setSecondaryPath(cursor.getString(offset + 3));
    }

    @Override
    protected final Long updateKeyAfterInsert(PaperEntity entity, long rowId) {
        // rowId equals _id because _id is an INTEGER PRIMARY KEY, so the entity gets the key it
        // was stored under.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(PaperEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(PaperEntity entity) {
        // greenDAO uses a non-null id to tell stored entities from new ones.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
