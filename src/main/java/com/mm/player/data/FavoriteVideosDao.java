/*
 * Maps FavoriteVideos to the FAVORITE_VIDEOS table for greenDAO. The static createTable and
 * dropTable are driven by DaoMaster. bindValues writes the id and videoServerId into statement
 * parameters 1 and 2. The two readEntity methods read the same two columns back from a cursor,
 * starting at a given offset. After an insert, updateKeyAfterInsert copies the new row id into the
 * entity, so later updates and deletes can find it by getKey.
 */
package com.mm.player.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class FavoriteVideosDao extends AbstractDao<FavoriteVideos, Long> {

	public static final String TABLENAME = "FAVORITE_VIDEOS";

	public static class Properties {
		/**
		 * Ordinals 0 and 1 must match the column order in createTable and the cursor offsets used
		 * in readEntity. Only _id is marked as the primary key.
		 */
		public final static Property Id = new Property(0, Long.class, "id", true, "_id");
		public final static Property VideoServerId = new Property(1, Long.class, "videoServerId", false, "VIDEO_SERVER_ID");
	};

	public FavoriteVideosDao(DaoConfig config, DaoSession daoSession) {
		super(config, daoSession);
	}

	/** Creates the underlying database table. */
	public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
		// The same prefix is used for the table and the index, so calling this again with
		// ifNotExists true changes nothing.
		String constraint = ifNotExists ? "IF NOT EXISTS " : "";
		db.execSQL("CREATE TABLE " + constraint + "'FAVORITE_VIDEOS' (" + //
				"'_id' INTEGER PRIMARY KEY ," + // 0: id
				"'VIDEO_SERVER_ID' INTEGER);"); // 1: videoServerId
		db.execSQL("CREATE INDEX " + constraint + "IDX_FAVORITE_VIDEOS__id" + " ON FAVORITE_VIDEOS" + " (_id);");
	}

	/** Drops the underlying database table. */
	public static void dropTable(SQLiteDatabase db, boolean ifExists) {
		String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAVORITE_VIDEOS'";
		db.execSQL(sql);
	}

	/** @inheritdoc */
	@Override
	protected void bindValues(SQLiteStatement stmt, FavoriteVideos entity) {
		// The statement is reused across entities, so old bindings are cleared first. A null field
		// then leaves its parameter unbound, which SQLite stores as NULL. With a null id, SQLite
		// picks the row id itself.
		stmt.clearBindings();

		Long id = entity.getId();
		if (id != null) {
			stmt.bindLong(1, id);
		}

		Long videoServerId = entity.getVideoServerId();
		if (videoServerId != null) {
			stmt.bindLong(2, videoServerId);
		}
	}

	/** @inheritdoc */
	@Override
	public Long readKey(Cursor cursor, int offset) {
		// The key is the first of this entity's columns; offset lets those columns start later in
		// a wider cursor.
		return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
	}

	/** @inheritdoc */
	@Override
	public FavoriteVideos readEntity(Cursor cursor, int offset) {
		FavoriteVideos entity = new FavoriteVideos( //
				cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
				cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1) // videoServerId
				);
		return entity;
	}

	/** @inheritdoc */
	@Override
	public void readEntity(Cursor cursor, FavoriteVideos entity, int offset) {
		// Fills an existing instance in place, following the same column order as the constructor
		// form above.
		entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
		entity.setVideoServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
	}

	/** @inheritdoc */
	@Override
	protected Long updateKeyAfterInsert(FavoriteVideos entity, long rowId) {
		// Stores the row id SQLite assigned, so the entity now has the key that getKey returns.
		entity.setId(rowId);
		return rowId;
	}

	/** @inheritdoc */
	@Override
	public Long getKey(FavoriteVideos entity) {
		return entity != null ? entity.getId() : null;
	}

	/** @inheritdoc */
	@Override
	protected boolean isEntityUpdateable() {
		return true;
	}

}
