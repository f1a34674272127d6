/*
 * Fetches film and episode lists over HTTP and turns the JSON into MyVideo lists through
 * ResponseModels. The film-list calls share one value, the last update time in AdPreferences:
 * getAllFilms and getUpdatedFilms save the reply's "now" after a non-empty list, and
 * getUpdatedFilms formats the saved value into its request. Each method catches its own exceptions
 * and returns an empty list instead of throwing.
 */
package com.mm.player.catalog;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.net.HttpUtil;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;

import java.util.ArrayList;
import java.util.List;

public class VideoRepository {

    /**
     * An empty or null reply makes Gson return null, so failure and an empty catalog both give an
     * empty list, and the last update time is then left unchanged.
     */
    public static List<MyVideo> getAllFilms(Context context) {
        String url = PlayerUtils.decodeBase64Link("");
        try {
            String json = HttpUtil.httpGet(url, null);
            ResponseModels.FilmListResponse response = new Gson().fromJson(json, ResponseModels.FilmListResponse.class);
            if(response != null && response.films != null && !response.films.isEmpty()){
                new AdPreferences(context).setLastUpdate(response.now);
                return response.films;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    public static List<MyVideo> getUpdatedFilms(Context context) {
        AdPreferences preferences = new AdPreferences(context);
        String url = null;
        List<MyVideo> result = new ArrayList<>();
        try {
            // The saved time is formatted into the link, so this request depends on an earlier
            // successful getAllFilms or getUpdatedFilms call having stored it.
            url = String.format(PlayerUtils.decodeBase64Link(""), preferences.getLastUpdate());
            String json = HttpUtil.httpGet(url, null);
            TraceLog.error("Url: " + url);
            TraceLog.debug(json);
            if(!TextUtils.isEmpty(json)) {
                ResponseModels.FilmListResponse response = new Gson().fromJson(json, ResponseModels.FilmListResponse.class);
                if(response != null && response.films != null && !response.films.isEmpty()){
                    new AdPreferences(context).setLastUpdate(response.now);
                    return response.films;
                }
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
        // Reached only when the request, the parse or the non-empty check fails.
        TraceLog.debug("Updated: " + result.size());
        return result;
	}

	public static List<MyVideo> getFilmsByCountry(Country country){
		String url = PlayerUtils.decodeBase64Link("");

		try {
            // The country id is appended to the link; a null country throws inside the try and
            // gives an empty list.
            String json = HttpUtil.httpGet(url + country.getId(), null);
            ResponseModels.FilmListResponse response = new Gson().fromJson(json, ResponseModels.FilmListResponse.class);
            if(response != null && response.films != null && !response.films.isEmpty()){
                for (MyVideo video : response.films) {
                    // Every film from a country list is marked as a series.
                    video.setIsSeries(true);
                }
                return response.films;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
        return new ArrayList<>();
    }

	public static List<MyVideo> getEpisodes(MyVideo video){
		String url = PlayerUtils.decodeBase64Link("");
        // The show's server id fills the format slot in the link.
        url = String.format(url, video.getServerId());
        TraceLog.info("Get tv show episodes: " + video.toString());
        try {
            String json = HttpUtil.httpGet(url, null);
            ResponseModels.EpisodeListResponse response = new Gson().fromJson(json, ResponseModels.EpisodeListResponse.class);
            if(response != null && response.episodes != null){
                List<MyVideo> list = new ArrayList<>();
                for (ResponseModels.EpisodeEntry episodeEntry : response.episodes) {
                    String links = episodeEntry.link.trim();
                    // one episode may consist of several parts separated by '|'
                    String[] linkparts = links.split("\\|", 0);
                    int total = linkparts.length;
                    for (int i = 0; i < total; i++) {
                        MyVideo tvShow = new MyVideo();
                        // With parts the name gets a suffix: episode 3 in two parts gives "Episode
                        // 3.1 - Show" and "Episode 3.2 - Show"; a single part gives "Episode 3 -
                        // Show".
                        if(total > 1){
                            tvShow.setYoutubeId(LinkResolver.extractVideoKey(String.format("Episode %d.%d", episodeEntry.episodeId, i + 1)));
                            tvShow.setName(String.format("Episode %d.%d - %s", episodeEntry.episodeId, i + 1, video.getName()));
                        } else {
                            tvShow.setYoutubeId(LinkResolver.extractVideoKey(String.format("Episode %d", episodeEntry.episodeId)));
                            tvShow.setName(String.format("Episode %d - %s", episodeEntry.episodeId, video.getName()));
                        }
                        tvShow.setImageHD(video.getImageHD());
                        // With a site id, the part text is kept as the episode part id and the
                        // YouTube id stays the key taken from the label; without one, it is
                        // replaced by the key taken from the part itself.
                        if (! TextUtils.isEmpty((video.getSiteId()))) {
                            // The id is zero-padded to two digits: 5 becomes "05", and 12 stays
                            // "12".
                            tvShow.setEpisodeId(String.format("%02d", episodeEntry.episodeId));
                            tvShow.setEpisodePartId(linkparts[i]);
                            tvShow.setSiteId(video.getSiteId());
                        } else {
                            tvShow.setYoutubeId(LinkResolver.extractVideoKey(linkparts[i]));
                        }
                        tvShow.setIsSeries(true);
                        list.add(tvShow);
                    }
                }
                return list;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null link in any entry throws on trim and lands here, so the whole list comes back
        // empty, not just that episode.
        return new ArrayList<>();
    }
}
