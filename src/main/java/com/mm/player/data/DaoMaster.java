/*
 * Sets up the greenDAO schema for the playlist, video and favorite tables on one SQLiteDatabase.
 * The constructor registers the three DAO classes, which fills the shared config map. Each
 * DaoSession created here gets that map, and the static helpers create or drop all three tables
 * together. OpenHelper builds the tables when the database file is first created. DevOpenHelper
 * handles a version change by dropping everything and calling onCreate again.
 */
package com.mm.player.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Passed to SQLiteOpenHelper as the database version. Raising it makes DevOpenHelper drop and
	 * rebuild every table, so all stored rows are lost.
	 */
	public static final int SCHEMA_VERSION = 1;

	/** Creates underlying database table using DAOs. */
	public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
		PlayListDao.createTable(db, ifNotExists);
		VideoDao.createTable(db, ifNotExists);
		FavoriteVideosDao.createTable(db, ifNotExists);
	}

	/** Drops underlying database table using DAOs. */
	public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
		PlayListDao.dropTable(db, ifExists);
		VideoDao.dropTable(db, ifExists);
		FavoriteVideosDao.dropTable(db, ifExists);
	}

	/**
	 * Left abstract because it supplies no onUpgrade; a subclass must decide how to migrate.
	 */
	public static abstract class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
			// false is enough because SQLiteOpenHelper calls onCreate only when the database has
			// no tables yet.
			createAllTables(db, false);
		}
	}

	/** WARNING: Drops all table on Upgrade! Use only during development. */
	public static class DevOpenHelper extends OpenHelper {
		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
			// IF EXISTS keeps the drop from failing on a table that the old schema lacked. The
			// call to onCreate then rebuilds the tables empty.
			dropAllTables(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		// Registration adds an entry to daoConfigMap, and DaoSession reads each DaoConfig from it
		// by DAO class, so all three registrations must stay in step with DaoSession.
		registerDaoClass(PlayListDao.class);
		registerDaoClass(VideoDao.class);
		registerDaoClass(FavoriteVideosDao.class);
	}

	@Override
	public DaoSession newSession() {
		return createSession();
	}

	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return createSession(type);
	}

	public DaoSession createSession() {
		// Default session scope: within one session, entities loaded by key are cached and reused.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	public DaoSession createSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
