/*
 * Maps RecordEntity objects to the RECORD table for greenDAO. createTable and dropTable manage the
 * schema, two matching bindValues overloads fill seven statement slots, and two readEntity
 * overloads read seven cursor columns. Two converters turn the UUID and the DocType into text, and
 * the date is kept as a millisecond count in an INTEGER column. Columns, Properties ordinals, bind
 * slots and cursor offsets must stay in the same order.
 */
package com.zalnolio.camera.generatedocument.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lenovo.device.dolphin.sdk.model.DocType;

import java.util.Date;
import java.util.UUID;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class RecordDao extends AbstractDao<RecordEntity, Long> {

    public static final String TABLENAME = "RECORD";

    /**
     * Properties of entity RecordEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 6 are the column positions in createTable and the cursor offsets in
         * readEntity.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property uuid = new Property(1, String.class, "uuid", false, "UUID");
        public final static Property name = new Property(2, String.class, "name", false, "NAME");
        /**
         * Declared as Date; the column holds the value of Date.getTime, milliseconds since the
         * epoch.
         */
        public final static Property date = new Property(3, Date.class, "date", false, "DATE");
        public final static Property thumbnailPath = new Property(4, String.class, "thumbnailPath", false,
                "THUMBNAIL_PATH");
        public final static Property jsonFilePath = new Property(5, String.class, "jsonFilePath", false,
                "JSON_FILE_PATH");
        public final static Property type = new Property(6, String.class, "type", false, "TYPE");
    }

    private final UuidConverter uuidConverter = new UuidConverter();

    /**
     * Converts DocType to the TYPE text and back. TYPE and UUID are the only nullable columns.
     */
    private final DocTypeConverter typeConverter = new DocTypeConverter();


    public RecordDao(DaoConfig config, DocumentDaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // NAME, DATE, THUMBNAIL_PATH and JSON_FILE_PATH are NOT NULL; UUID and TYPE may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"RECORD\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"UUID\" TEXT," + // 1: uuid
                "\"NAME\" TEXT NOT NULL ," + // 2: name
                "\"DATE\" INTEGER NOT NULL ," + // 3: date
                "\"THUMBNAIL_PATH\" TEXT NOT NULL ," + // 4: thumbnailPath
                "\"JSON_FILE_PATH\" TEXT NOT NULL ," + // 5: jsonFilePath
                "\"TYPE\" TEXT);"); // 6: type
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_RECORD_UUID ON \"RECORD\"" +
                " (\"UUID\" ASC);");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECORD\"";
        db.execSQL(sql);
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, RecordEntity entity) {
        // Cleared so that slots skipped below for a null id, uuid or type are written as NULL
        // rather than keeping the previous entity's values.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        UUID uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuidConverter.uuidToString(uuid));
        }
        // Slot order: 3 is NAME from the title, 4 is DATE, 5 is THUMBNAIL_PATH from the directory,
        // and 6 is JSON_FILE_PATH from the pages JSON.
        stmt.bindString(3, entity.getTitle());
        // getDate must be non-null because it is dereferenced. A Date one second after the epoch
        // binds 1000.
        stmt.bindLong(4, entity.getDate().getTime());
        stmt.bindString(5, entity.getDirectory());
        stmt.bindString(6, entity.getPagesJson());

        DocType type = entity.getDocType();
        // A null DocType leaves slot 7 cleared, which stores NULL; readEntity turns that back into
        // null.
        if (type != null) {
            stmt.bindString(7, typeConverter.docTypeToString(type));
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecordEntity entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        UUID uuid = entity.getUuid();
        if (uuid != null) {
            stmt.bindString(2, uuidConverter.uuidToString(uuid));
        }
        stmt.bindString(3, entity.getTitle());
        stmt.bindLong(4, entity.getDate().getTime());
        stmt.bindString(5, entity.getDirectory());
        stmt.bindString(6, entity.getPagesJson());

        DocType type = entity.getDocType();
        if (type != null) {
            stmt.bindString(7, typeConverter.docTypeToString(type));
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public RecordEntity readEntity(Cursor cursor, int offset) {
        // The DATE long is wrapped back into a Date. The nullable UUID and TYPE columns are
        // checked before conversion.
        RecordEntity entity = new RecordEntity( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : uuidConverter.stringToUuid(cursor.getString(offset + 1)), // uuid
                cursor.getString(offset + 2), // name
                new Date(cursor.getLong(offset + 3)), // date
                cursor.getString(offset + 4), // thumbnailPath
                cursor.getString(offset + 5), // jsonFilePath
                cursor.isNull(offset + 6) ? null : typeConverter.stringToDocType(cursor.getString(offset + 6)) // type
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, RecordEntity entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUuid(cursor.isNull(offset + 1) ? null : uuidConverter.stringToUuid(cursor.getString(offset + 1)));
        // Reads into an existing entity and overwrites every field, including the id.
        entity.setTitle(cursor.getString(offset + 2));
        entity.setDate(new Date(cursor.getLong(offset + 3)));
        entity.setDirectory(cursor.getString(offset + 4));
        entity.setPagesJson(cursor.getString(offset + 5));
        entity.setDocType(cursor.isNull(offset + 6) ? null : typeConverter.stringToDocType(cursor.getString(offset + 6)));
    }

    @Override
    protected final Long updateKeyAfterInsert(RecordEntity entity, long rowId) {
        // Writes the SQLite row id back so the entity can be updated or deleted by key afterwards.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(RecordEntity entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecordEntity entity) {
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        // true lets greenDAO issue UPDATE statements for RecordEntity.
        return true;
    }

}
