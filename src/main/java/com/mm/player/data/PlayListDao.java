/*
 * Maps PlayListTop objects to rows of the PLAY_LIST SQLite table through greenDAO's AbstractDao,
 * keyed by the entity's localId. The Properties ordinals, the column order in createTable, the
 * 1-based bind indexes in bindValues and the cursor offsets in readEntity all follow one column
 * order, so a change to any of them must be made in all. Inserts go through bindValues and then
 * updateKeyAfterInsert. Positional reads use readEntity, while the overridden bulk load walks the
 * whole cursor, builds each entity by column name in readCurrentEntity and closes the cursor
 * afterwards.
 */
package com.mm.player.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "PLAY_LIST".
*/
public class PlayListDao extends AbstractDao<PlayListTop, Long> {

    public static final String TABLENAME = "PLAY_LIST";

    /**
     * Properties of entity PlayListTop.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag set makes _id the key column that readKey and getKey
         * work with.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property IsFavorite = new Property(3, Boolean.class, "isFavorite", false, "IS_FAVORITE");
        public final static Property YoutubeId = new Property(4, String.class, "youtubeId", false, "YOUTUBE_ID");
        public final static Property ImageThumb = new Property(5, String.class, "imageThumb", false, "IMAGE_THUMB");
    };


    public PlayListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans have no SQLite type here, so IS_FAVORITE is an INTEGER holding 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'PLAY_LIST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'SERVER_ID' INTEGER," + // 1: serverId
                "'NAME' TEXT," + // 2: name
                "'IS_FAVORITE' INTEGER, " + // 3: isFavorite
                "'YOUTUBE_ID' TEXT," + // 4: youtubeId
                "'IMAGE_THUMB' TEXT);"); // 5: imageThumb
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PLAY_LIST__id ON PLAY_LIST" +
                " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLAY_LIST'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlayListTop entity) {
        // Clearing first matters because the statement is reused: a field that is null on this
        // entity must not keep the previous entity's value, and left unbound it is stored as NULL.
        stmt.clearBindings();
 
        // Bind indexes are the property ordinal plus one, since SQLite parameters start at 1.
        Long localId = entity.getLocalId();
        if (localId != null) {
            stmt.bindLong(1, localId);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Boolean isFavorite = entity.getIsFavorite();
        if (isFavorite != null) {
            // True is stored as 1 and false as 0, matching how the readers test for non-zero.
            stmt.bindLong(4, isFavorite ? 1L: 0L);
        }
 
        String youtubeId = entity.getYoutubeId();
        if (youtubeId != null) {
            stmt.bindString(5, youtubeId);
        }
 
        String imageThumb = entity.getImageThumb();
        if (imageThumb != null) {
            stmt.bindString(6, imageThumb);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets these columns sit after other columns in a joined row; with offset 0 the
        // key is column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlayListTop readEntity(Cursor cursor, int offset) {
        // With offset 0 this reads columns 0 to 5; with offset 3 it would read columns 3 to 8. A
        // NULL column becomes a null field, and any non-zero IS_FAVORITE becomes true.
        PlayListTop entity = new PlayListTop( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // serverId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // isFavorite
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // youtubeId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // imageThumb
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlayListTop entity, int offset) {
        // Fills an existing instance in place with the same positional rules as the
        // constructor-based reader above.
        entity.setLocalId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setIsFavorite(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setYoutubeId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImageThumb(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlayListTop entity, long rowId) {
        // The row id from the insert becomes localId, so later updates and deletes of this same
        // object target that row.
        entity.setLocalId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlayListTop entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getLocalId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run updates on existing rows.
        return true;
    }
    
    private List<PlayListTop> readAllEntities(Cursor cursor) {
        // The list is sized from the row count up front, so adding rows never grows it.
        int count = cursor.getCount();
        List<PlayListTop> list = new ArrayList<PlayListTop>(count);
        
        // On an empty cursor moveToFirst is false, so an empty list comes back and the identity
        // scope is never locked.
        if (cursor.moveToFirst()) {
            // The scope stays locked for the whole loop, and the finally block releases it even
            // when reading a row throws.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(readCurrentEntity(cursor));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }

    @Override
    protected List<PlayListTop> loadAllAndCloseCursor(Cursor cursor) {
    	// The cursor is closed whether reading succeeds or fails, so callers must not use it
    	// afterwards.
    	try {
    		return readAllEntities(cursor);
    	} finally {
            cursor.close();
        }
    }

    /**
     * Looks up each column by name rather than by offset, so it works with these six columns in
     * any order within the cursor. Because it is public and static, other code can build an entity
     * from its own cursor.
     */
    public static PlayListTop readCurrentEntity(Cursor cursor) {
        PlayListTop entity = new PlayListTop();
        entity.setLocalId(cursor.getLong(cursor.getColumnIndex(PlayListDao.Properties.Id.columnName)));
        entity.setServerId(cursor.getLong(cursor.getColumnIndex(PlayListDao.Properties.ServerId.columnName)));
        entity.setName(cursor.getString(cursor.getColumnIndex(PlayListDao.Properties.Name.columnName)));
        entity.setIsFavorite(cursor.getShort(cursor.getColumnIndex(PlayListDao.Properties.IsFavorite.columnName)) != 0);
        entity.setYoutubeId(cursor.getString(cursor.getColumnIndex(PlayListDao.Properties.YoutubeId.columnName)));
        entity.setImageThumb(cursor.getString(cursor.getColumnIndex(PlayListDao.Properties.ImageThumb.columnName)));
    	
        return entity;
    }
}
