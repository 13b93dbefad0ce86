/*
 * Maps TrendingItem to the TRENDING_ITEM table for greenDAO. createTable and dropTable issue the
 * DDL. bindValues writes an entity into an insert or update statement, and readKey and readEntity
 * turn cursor rows back into objects. The base class drives these hooks, so the Properties
 * ordinals, the CREATE TABLE column order and the cursor offsets must stay aligned. After an
 * insert the new row id is copied into the entity.
 */
package com.app.flopyup.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "TRENDING_ITEM". */
public class TrendingItemDao extends AbstractDao<TrendingItem, Long> {

    public static final String TABLENAME = "TRENDING_ITEM";

    /** Properties of entity TrendingItem. */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key, stored in column _id; each ordinal is also the cursor
         * offset used in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Item_name = new Property(1, String.class, "item_name", false, "ITEM_NAME");
        public final static Property Item_category = new Property(2, String.class, "item_category", false, "ITEM_CATEGORY");
        public final static Property Item_image_url = new Property(3, String.class, "item_image_url", false, "ITEM_IMAGE_URL");
        public final static Property Item_key = new Property(4, String.class, "item_key", false, "ITEM_KEY");
    }

    public TrendingItemDao(DaoConfig config) {
        super(config);
    }

    public TrendingItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement succeeds on an existing table instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRENDING_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ITEM_NAME\" TEXT," + // 1: item_name
                "\"ITEM_CATEGORY\" TEXT," + // 2: item_category
                "\"ITEM_IMAGE_URL\" TEXT," + // 3: item_image_url
                "\"ITEM_KEY\" TEXT);"); // 4: item_key
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRENDING_ITEM\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, TrendingItem entity) {
        // The statement is reused, and a null field skips its bind below; clearing first makes
        // that field bind as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes start at 1, so ordinal n binds at n+1; a null id leaves _id NULL, and
            // SQLite then assigns the next AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
        String item_name = entity.getItem_name();
        if (item_name != null) {
            stmt.bindString(2, item_name);
        }
        String item_category = entity.getItem_category();
        if (item_category != null) {
            stmt.bindString(3, item_category);
        }
        String item_image_url = entity.getItem_image_url();
        if (item_image_url != null) {
            stmt.bindString(4, item_image_url);
        }
        String item_key = entity.getItem_key();
        if (item_key != null) {
            stmt.bindString(5, item_key);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, for example 0 for a plain
        // query; the key is the first of those columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public TrendingItem readEntity(Cursor cursor, int offset) {
        // Each column is null-checked because what getLong or getString returns for a NULL column
        // depends on the cursor implementation.
        return new TrendingItem(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // item_name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // item_category
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // item_image_url
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4)); // item_key
    }

    @Override
    public void readEntity(Cursor cursor, TrendingItem entity, int offset) {
        // Fills an existing object in place, overwriting every field, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setItem_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setItem_category(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setItem_image_url(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setItem_key(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(TrendingItem entity, long rowId) {
        // rowId is SQLite's rowid, which for an INTEGER PRIMARY KEY column equals _id.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(TrendingItem entity) {
        // A null entity yields a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // true lets update calls be used for this entity type.
        return true;
    }
}
