/*
 * Maps UserItem to the USER_ITEM table for greenDAO, in the same shape as TrendingItemDao: DDL
 * helpers, binding an entity into a statement, and rebuilding entities from cursor columns at a
 * given offset. Positions 0 to 3 tie together the Properties ordinals, the CREATE TABLE column
 * order, the bind indexes (one higher) and the cursor offsets. A new column therefore has to be
 * added to all four together.
 */
package com.app.flopyup.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** DAO for table "USER_ITEM". */
public class UserItemDao extends AbstractDao<UserItem, Long> {

    public static final String TABLENAME = "USER_ITEM";

    /** Properties of entity UserItem. */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DisplayName = new Property(1, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Email = new Property(2, String.class, "email", false, "EMAIL");
        public final static Property ProfileImageURL = new Property(3, String.class, "profileImageURL", false, "PROFILE_IMAGE_URL");
    }

    public UserItemDao(DaoConfig config) {
        super(config);
    }

    public UserItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so an id the caller supplies is stored
        // as given, and a null one gets an id that SQLite may reuse after deletes.
        db.execSQL("CREATE TABLE " + constraint + "\"USER_ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DISPLAY_NAME\" TEXT," + // 1: displayName
                "\"EMAIL\" TEXT," + // 2: email
                "\"PROFILE_IMAGE_URL\" TEXT);"); // 3: profileImageURL
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER_ITEM\"");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserItem entity) {
        // Cleared so that a null field binds as NULL instead of keeping the value from the
        // previous entity.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            // Index 1 is ordinal 0 plus one; a null id lets SQLite choose the rowid.
            stmt.bindLong(1, id);
        }
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(2, displayName);
        }
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(3, email);
        }
        String profileImageURL = entity.getProfileImageURL();
        if (profileImageURL != null) {
            stmt.bindString(4, profileImageURL);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of the entity's columns, which start at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public UserItem readEntity(Cursor cursor, int offset) {
        // Every column is null-checked because getLong and getString on a NULL column behave as
        // the cursor implementation decides.
        return new UserItem(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // displayName
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // email
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // profileImageURL
    }

    @Override
    public void readEntity(Cursor cursor, UserItem entity, int offset) {
        // Overwrites each field of the given object, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDisplayName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setEmail(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setProfileImageURL(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(UserItem entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, the returned rowid is the _id value.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(UserItem entity) {
        // A null entity yields a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
