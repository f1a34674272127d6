/*
 * Builds one DAO per table for a single session. It copies each DaoConfig from the master's map,
 * gives the copy its own identity scope, wraps it in a DAO bound to this session, and registers
 * the DAO under its entity class.
 */
package com.mm.player.data;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

	private final DaoConfig playListConfig;
	private final DaoConfig videoConfig;
	private final DaoConfig favoriteConfig;

	private final PlayListDao playListDao;
	private final VideoDao videoDao;
	private final FavoriteVideosDao favoriteVideosDao;

	public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
		super(db);

		// Cloning before initIdentityScope gives each session its own entity cache and leaves the
		// master's config unscoped. A class missing from the map would make get return null and
		// clone throw.
		playListConfig = daoConfigMap.get(PlayListDao.class).clone();
		playListConfig.initIdentityScope(type);

		videoConfig = daoConfigMap.get(VideoDao.class).clone();
		videoConfig.initIdentityScope(type);

		favoriteConfig = daoConfigMap.get(FavoriteVideosDao.class).clone();
		favoriteConfig.initIdentityScope(type);

		// Every DAO is built only after all configs are prepared. registerDao then links each
		// entity class to its DAO.
		videoDao = new VideoDao(videoConfig, this);
		favoriteVideosDao = new FavoriteVideosDao(favoriteConfig, this);
		playListDao = new PlayListDao(playListConfig, this);

		registerDao(MyVideo.class, videoDao);
		registerDao(FavoriteVideos.class, favoriteVideosDao);
		registerDao(PlayListTop.class, playListDao);
	}

	/**
	 * Only the playlist and video DAOs have getters here; favoriteVideosDao is only registered.
	 */
	public PlayListDao getPlayListDao() {
		return playListDao;
	}

	public VideoDao getVideoDao() {
		return videoDao;
	}

}
