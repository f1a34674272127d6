/*
 * Maps MyVideo objects to and from the VIDEO SQLite table through greenDAO's AbstractDao.
 * Properties, createTable, bindValues and the readEntity methods each describe the same fifteen
 * columns in the same order, so a column change must be made in all of them together. The lookups
 * by YouTube id and series use the query builder. The category and country lookups build raw SQL
 * and pass through loadAllByQuery, loadAllAndCloseCursor and readAllFromCursor. The last of these
 * builds each row with fromCursor, which finds columns by name rather than by position.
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

/** DAO for table VIDEO. */
public class VideoDao extends AbstractDao<MyVideo, Long> {

    /**
     * createTable, dropTable and the raw queries below spell the table name out literally, so
     * changing this constant alone does not rename the table.
     */
    public static final String TABLENAME = "VIDEO";

    /**
     * Properties of entity MyVideo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, from 0 to 14, and it must match the
         * createTable order, the bindValues index minus one, and the readEntity offsets; Id is the
         * only property flagged as primary key and maps to _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ServerId = new Property(1, Long.class, "serverId", false, "SERVER_ID");
        public final static Property YoutubeId = new Property(2, String.class, "youtubeId", false, "YOUTUBE_ID");
        public final static Property UrlHQ = new Property(3, String.class, "urlHQ", false, "URL_HQ");
        public final static Property UrlMedium = new Property(4, String.class, "urlMedium", false, "URL_MEDIUM");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        /**
         * Booleans are stored in an INTEGER column as 1 or 0; IsSeries follows the same rule.
         */
        public final static Property IsFavorite = new Property(6, Boolean.class, "isFavorite", false, "IS_FAVORITE");
        public final static Property CacheState = new Property(7, Integer.class, "cacheState", false, "CACHE_STATE");
        public final static Property Year = new Property(8, String.class, "year", false, "YEAR");
        public final static Property RatingImdb = new Property(9, String.class, "ratingImdb", false, "RATING_IMDB");
        public final static Property ImageHd = new Property(10, String.class, "imageHd", false, "IMAGE_HD");
        public final static Property CountryId = new Property(11, Long.class, "countryId", false, "COUNTRY_ID");
        /**
         * findByCategory matches this text with LIKE '%;id;%', so ids are expected wrapped in
         * semicolons; for example ";3;7;" matches category 7 but not category 37.
         */
        public final static Property Categories = new Property(12, String.class, "categories", false, "CATEGORIES");
        public final static Property IsSeries = new Property(13, Boolean.class, "isSeries", false, "IS_SERIES");
        public final static Property SiteId = new Property(14, String.class, "siteId", false, "SITE_ID");
    }

    /**
     * The config supplies the table metadata and the session that this DAO belongs to.
     */
    public VideoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on both the table and the index, so a repeated call with
        // ifNotExists true does not fail on either statement.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'VIDEO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'SERVER_ID' INTEGER," + // 1: serverId
                "'YOUTUBE_ID' TEXT," + // 2: youtubeId
                "'URL_HQ' TEXT," + // 3: urlHQ
                "'URL_MEDIUM' TEXT," + // 4: urlMedium
                "'NAME' TEXT," + // 5: name
                "'IS_FAVORITE' INTEGER," + // 6: isFavorite
                "'CACHE_STATE' INTEGER," + // 7: cacheState
                "'YEAR' TEXT," + // 8: year
                "'RATING_IMDB' TEXT," + // 9: ratingImdb
                "'IMAGE_HD' TEXT," + // 10: imageHd
                "'COUNTRY_ID' INTEGER," + // 11: countryId
                "'CATEGORIES' TEXT," + // 12: categories
                "'IS_SERIES' INTEGER," + // 13: isSeries
                "'SITE_ID' TEXT);"); // 14: siteId
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_VIDEO__id ON VIDEO"
                + " (_id);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VIDEO'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MyVideo entity) {
        // The statement is reused across entities, and null fields below are skipped instead of
        // bound, so clearing first makes those parameters NULL rather than leaving the previous
        // entity's value in place.
        stmt.clearBindings();
 
        // Parameter 1 is _id; a null id stays NULL so AUTOINCREMENT assigns a new key on insert.
        Long videoId = entity.getVideoId();
        if (videoId != null) {
            stmt.bindLong(1, videoId);
        }
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(2, serverId);
        }
 
        String youtubeId = entity.getYoutubeId();
        if (youtubeId != null) {
            stmt.bindString(3, youtubeId);
        }
 
        String urlHQ = entity.getUrlHQ();
        if (urlHQ != null) {
            stmt.bindString(4, urlHQ);
        }
 
        String urlMedium = entity.getUrlMedium();
        if (urlMedium != null) {
            stmt.bindString(5, urlMedium);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        Boolean isFavorite = entity.getIsFavorite();
        if (isFavorite != null) {
            // true is written as 1 and false as 0, which readEntity turns back with != 0.
            stmt.bindLong(7, isFavorite ? 1L: 0L);
        }
 
        Integer cacheState = entity.getCacheState();
        if (cacheState != null) {
            stmt.bindLong(8, cacheState);
        }
 
        String year = entity.getYear();
        if (year != null) {
            stmt.bindString(9, year);
        }
 
        String ratingImdb = entity.getRatingIMDB();
        if (ratingImdb != null) {
            stmt.bindString(10, ratingImdb);
        }
 
        String imageHd = entity.getImageHD();
        if (imageHd != null) {
            stmt.bindString(11, imageHd);
        }
 
        Long countryId = entity.getCountryId();
        if (countryId != null) {
            stmt.bindLong(12, countryId);
        }
 
        String categories = entity.getCategories();
        if (categories != null) {
            stmt.bindString(13, categories);
        }
 
        Boolean isSeries = entity.getIsSeries();
        if (isSeries != null) {
            stmt.bindLong(14, isSeries ? 1L: 0L);
        }
 
        String siteId = entity.getSiteId();
        if (siteId != null) {
            stmt.bindString(15, siteId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MyVideo readEntity(Cursor cursor, int offset) {
        // offset lets the VIDEO columns begin partway through a wider row; each isNull check keeps
        // a NULL column as null rather than 0 or false.
        MyVideo entity = new MyVideo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // serverId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // youtubeId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // urlHQ
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // urlMedium
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isFavorite
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // cacheState
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // year
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ratingImdb
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // imageHd
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // countryId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // categories
            cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0, // isSeries
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // siteId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MyVideo entity, int offset) {
        entity.setVideoId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setServerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setYoutubeId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrlHQ(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUrlMedium(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        // Any non-zero stored value reads back as true, so 2 would also give true.
        entity.setIsFavorite(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setCacheState(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setYear(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setRatingIMDB(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setImageHD(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCountryId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setCategories(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setIsSeries(cursor.isNull(offset + 13) ? null : cursor.getShort(offset + 13) != 0);
        entity.setSiteId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MyVideo entity, long rowId) {
        // The row id SQLite assigns on insert is copied into the entity, so getKey returns it
        // afterwards and later updates or deletes reach the same row.
        entity.setVideoId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MyVideo entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getVideoId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class run updates for this entity type.
        return true;
    }
    
    /**
     * Reads every row of an open cursor into a list without closing the cursor; closing is left to
     * the caller.
     */
    private List<MyVideo> readAllFromCursor(Cursor cursor)
    {
        // The row count presizes the list and tells the identity scope how many entries to
        // reserve.
        final int count = cursor.getCount();
        final List<MyVideo> items = new ArrayList<MyVideo>(count);

        // On an empty cursor moveToFirst is false, so an empty list is returned and the identity
        // scope is never locked.
        if (cursor.moveToFirst()) {
            if (this.identityScope != null) {
                this.identityScope.lock();
                this.identityScope.reserveRoom(count);
            }
            // The finally block unlocks the scope even when reading a row throws, so it is not
            // left locked.
            try {
                    do {
                        // Rows are built by column name, so the column order of the query does not
                        // matter here.
                        MyVideo newObject = fromCursor(cursor);
                        items.add(newObject);
                    } while (cursor.moveToNext());
            } finally {
                if (this.identityScope != null) {
                    this.identityScope.unlock();
                }
            }
        }
        return items;
    }
    
    /**
     * Closes the cursor whether reading succeeds or throws; loadAllByQuery depends on this because
     * it never closes the cursor itself.
     */
    @Override
    protected List<MyVideo> loadAllAndCloseCursor(Cursor cursor) {
        try {
            return readAllFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    
    /**
     * The query runs with no bind arguments, so every value must already be written into the SQL
     * text.
     */
    private List<MyVideo> loadAllByQuery(String query)
    {
        Cursor c = db.rawQuery(query, null);
        return loadAllAndCloseCursor(c);
    }
    
    /**
     * Each column is found by name through Properties, so any query selecting all fifteen VIDEO
     * columns can be read in any order; getColumnIndex returns -1 when a column is absent.
     */
    public static MyVideo fromCursor(Cursor cursor)
    {
    	MyVideo video = new MyVideo();
    	   video.setVideoId(cursor.getLong(cursor.getColumnIndex(Properties.Id.columnName)));
    	   video.setServerId(cursor.getLong(cursor.getColumnIndex(Properties.ServerId.columnName)));
    	   video.setYoutubeId(cursor.getString(cursor.getColumnIndex(Properties.YoutubeId.columnName)));
    	   video.setUrlHQ(cursor.getString(cursor.getColumnIndex(Properties.UrlHQ.columnName)));
    	   video.setUrlMedium(cursor.getString(cursor.getColumnIndex(Properties.UrlMedium.columnName)));
    	   video.setName(cursor.getString(cursor.getColumnIndex(Properties.Name.columnName)));
    	   // There is no isNull check here, so the Boolean fields get a plain true or false and
    	   // are never set to null, unlike in readEntity.
    	   video.setIsFavorite(cursor.getShort(cursor.getColumnIndex(Properties.IsFavorite.columnName)) != 0);
    	   video.setCacheState(cursor.getInt(cursor.getColumnIndex(Properties.CacheState.columnName)));
    	   video.setYear(cursor.getString(cursor.getColumnIndex(Properties.Year.columnName)));
    	   video.setRatingIMDB(cursor.getString(cursor.getColumnIndex(Properties.RatingImdb.columnName)));
    	   video.setImageHD(cursor.getString(cursor.getColumnIndex(Properties.ImageHd.columnName)));
    	   video.setCountryId(cursor.getLong(cursor.getColumnIndex(Properties.CountryId.columnName)));
    	   video.setCategories(cursor.getString(cursor.getColumnIndex(Properties.Categories.columnName)));
    	   video.setIsSeries(cursor.getShort(cursor.getColumnIndex(Properties.IsSeries.columnName)) != 0);
    	   video.setSiteId(cursor.getString(cursor.getColumnIndex(Properties.SiteId.columnName)));
    	return video;
    }
    /**
     * limit(1) returns at most one row, so with duplicate YouTube ids only one is returned; null
     * means no match.
     */
    public MyVideo findByYoutubeId(String youtubeId) {
    	List<MyVideo> items = queryBuilder().where(Properties.YoutubeId.eq(youtubeId)).limit(1).list();
        if (items != null && items.size()>0)
            return items.get(0);
        return null;
    }
    /**
     * Matches rows with the same server id as the given video and IS_SERIES stored as true; the
     * video argument must not be null, since its server id is read at once.
     */
    public MyVideo findSeriesByServerId(MyVideo video) {
    	List<MyVideo> series = queryBuilder().where(Properties.ServerId.eq(video.getServerId()),Properties.IsSeries.eq(true)).limit(1).list();
    	if (series != null && series.size()>0)
    		return series.get(0);
    	return null;
    }
    /**
     * Returns matching videos with the newest YEAR first and ties sorted by NAME ascending; YEAR
     * is TEXT, so the order is by string, which matches numeric order only for years of equal
     * length.
     */
    public List<MyVideo>findByCategory(Category category) {
    	String query;
    	// Server id -1 ignores categories and returns every video whose RATING_IMDB is neither
    	// NULL nor empty.
    	if (category.getServerId() == -1)
    		query="select * from VIDEO f where f.RATING_IMDB is not null and f.RATING_IMDB <> '' order by f.YEAR desc, f.NAME ASC";
    	else
    		query="select distinct * from VIDEO f where f.CATEGORIES LIKE '%;" + category.getServerId() +";%' order by f.YEAR desc, f.NAME ASC";
        return loadAllByQuery(query); 
    }

    /**
     * Same ordering and same -1 rule as findByCategory, but otherwise compares COUNTRY_ID for
     * equality with the country's id.
     */
    public List<MyVideo> findByCountry(Country country) {
    	String query;
    	if (country.getId() == -1)
    		query="select * from VIDEO f where f.RATING_IMDB is not null and f.RATING_IMDB <> '' order by f.YEAR desc, f.NAME ASC";
    	else
    		query="select distinct * from VIDEO f where f.COUNTRY_ID=" + country.getId() + " order by f.YEAR desc, f.NAME ASC";
        // An empty result gives an empty list, never null, because readAllFromCursor always
        // returns a list.
        return loadAllByQuery(query); 
    }

}
