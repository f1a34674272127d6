/*
 * Shows recently played videos as rows of a title and a thumbnail. An inner holder does both the
 * view lookup and the binding, and it reads the adapter's imageCache. There is no selection,
 * animation or listener state.
 */
package com.mm.player.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm.player.R;
import com.mm.player.data.MyVideo;
import com.mm.player.youtube.api.LinkResolver;
import com.mm.player.utils.caching.ImageLoadingHelper;
import com.mm.player.utils.caching.ImageViewForCaching;

import java.util.List;

public class RecentFilmAdapter extends ArrayAdapter<MyVideo>
{

	/**
	 * A non-static inner class, so bindVideo can reach the enclosing adapter's imageCache.
	 */
	private class RecentFilmHolder
	{
		public ImageViewForCaching icon;
		public ProgressBar progress;
		public TextView title;

		void findViews(View convertView)
		{
			title = (TextView) convertView.findViewById(R.id.tvName);
			icon = (ImageViewForCaching) convertView.findViewById(R.id.ivIcon);
			progress = (ProgressBar) convertView.findViewById(R.id.pbLoading);
			icon.setTag(progress);
		}

		void bindVideo(MyVideo video)
		{
			title.setText(video.getName());
			// The thumbnail always comes from the resolved imageHD. There is no YouTube thumbnail
			// fallback here.
			imageCache.loadFromUrl(icon, LinkResolver.resolveImageUrl(video.getImageHD()));
		}

	}

	LayoutInflater inflater;
	ImageLoadingHelper imageCache;

	public RecentFilmAdapter(Activity activity, List<MyVideo> chapters)
	{
		super(activity, R.layout.item_recent_films, chapters);
		inflater = activity.getLayoutInflater();
		// getDimensionPixelOffset truncates the size to an int, where getDimensionPixelSize would
		// round it.
		int width = activity.getResources().getDimensionPixelOffset(R.dimen.image_chapter_width);
		int height = activity.getResources().getDimensionPixelOffset(R.dimen.image_chapter_height);
		imageCache = new ImageLoadingHelper(activity.getApplicationContext(), 16, width, height);
		// Downloading is always enabled for this list.
		imageCache.setDownloadEnabled(true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		RecentFilmHolder holder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_recent_films, null);
			holder = new RecentFilmHolder();
			holder.findViews(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (RecentFilmHolder) convertView.getTag();
		}
		holder.bindVideo(getItem(position));
		return convertView;
	}

}
