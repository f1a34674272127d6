/*
 * Keeps one lazily created object that opens the writable database through DaoMaster.DevOpenHelper
 * and hands out a single DaoSession. close shuts the session's database and the helper and clears
 * the static instance, so the next getInstance call opens a fresh one.
 */
package com.mm.player.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.mm.player.data.DaoMaster;
import com.mm.player.data.DaoSession;

public class DatabaseManager {
	private DaoMaster.DevOpenHelper dbHelper;
	private DaoSession daoSession;

	private static DatabaseManager instance = null;

	private DatabaseManager(Context context) {
		dbHelper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), "musictube.db", null);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		DaoMaster daoMaster = new DaoMaster(db);
		daoSession = daoMaster.newSession();
	}

	/**
	 * The context is used only when no instance exists, and only its application context is kept.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	public void close() {
		if (daoSession != null) {
			daoSession.getDatabase().close();
			daoSession = null;
		}

		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}

		instance = null;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (instance != null) {
			instance.close();
		}
	}
}
