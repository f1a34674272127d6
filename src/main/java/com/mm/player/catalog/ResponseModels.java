/*
 * Gson target classes for the catalog's JSON replies; each @SerializedName maps a JSON key to the
 * field below it. CategoryProvider reads FilterResponse, and VideoRepository reads the film and
 * episode replies.
 */
package com.mm.player.catalog;

import com.google.gson.annotations.SerializedName;
import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;

import java.util.List;

@SuppressWarnings("unused")
public class ResponseModels {
    public static class FilterResponse {
        @SerializedName("listCategory")
        public List<Category> categories;

        @SerializedName("listCountry")
        public List<Country> countries;
    }

    public static class FilmListResponse {
        /**
         * Timestamp sent with a film list; VideoRepository stores it as the last update time after
         * a non-empty list.
         */
        @SerializedName("now")
        public long now;
        @SerializedName("listFilm")
        public List<MyVideo> films;
    }

    public static class EpisodeListResponse {
        @SerializedName("listEpisodes")
        public List<EpisodeEntry> episodes;
    }

    public static class EpisodeEntry {
        @SerializedName("epId")
        public long episodeId;

        /**
         * Can hold several parts joined by '|'; getEpisodes trims it and splits it into one video
         * per part.
         */
        @SerializedName("link")
        public String link;
    }

}
