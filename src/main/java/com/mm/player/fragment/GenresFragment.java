package com.mm.player.fragment;

import android.view.View;

import com.mm.player.R;
import com.mm.player.data.MyVideo;
import com.mm.player.data.PlayListTop;
import com.mm.player.utils.PlayerUtils;

import java.util.ArrayList;

/**
 * Shows eight genre buttons, each of which opens the player on a built-in playlist. initViews
 * sends every button's clicks to this fragment, and onClick maps the clicked view's id to a new
 * PlayListTop. That PlayListTop carries a display title and a playlist id string, and it is passed
 * with an empty video list and start index 0.
 */
public class GenresFragment extends BaseFragment implements View.OnClickListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_genres;
    }

    @Override
    protected void initViews(View rootView) {
        // Each id wired here needs a matching case in onClick; a view without one would get clicks
        // that open nothing.
        rootView.findViewById(R.id.rock_music).setOnClickListener(this);
        rootView.findViewById(R.id.reggae_music).setOnClickListener(this);
        rootView.findViewById(R.id.rap_music).setOnClickListener(this);
        rootView.findViewById(R.id.r_b_music).setOnClickListener(this);
        rootView.findViewById(R.id.electronic_music).setOnClickListener(this);
        rootView.findViewById(R.id.pop_music).setOnClickListener(this);
        rootView.findViewById(R.id.latin_music).setOnClickListener(this);
        rootView.findViewById(R.id.country_music).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Always left empty: the playlist object alone tells the player what to open, whichever
        // case runs.
        ArrayList<MyVideo> childVideos = new ArrayList<>();
        // An id that matches no case falls through the switch, so nothing is opened.
        switch (view.getId()) {
            case R.id.rock_music:
                // The playlist object is built fresh on each click and not stored. Every case
                // passes the same values except the title and the playlist id string: 0L for both
                // numeric fields, false, and an empty last string.
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Rock Music Tracks", false, "PLhd1HyMTk3f6eUiVu0ZBtkn3JH6J6U1W_", ""), childVideos, 0);
                break;
            case R.id.reggae_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Reggae Tracks", false, "PLYAYp5OI4lRKYdabHhGnCKUT2MiiYP-KB", ""), childVideos, 0);
                break;
            case R.id.rap_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Rap & Hip-Hop Tracks", false, "PLH6pfBXQXHEDerzgz13A0nnKvepESBsqj", ""), childVideos, 0);
                break;
            case R.id.r_b_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top R&B Tracks", false, "PLWNXn_iQ2yrLNCKeW9Pogt_5_3I8ocrm4", ""), childVideos, 0);
                break;
            case R.id.electronic_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Electronic Music Tracks", false, "PLFPg_IUxqnZM3uua-YwStHJ1qmlQKBnh0", ""), childVideos, 0);
                break;
            case R.id.pop_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Pop Music Tracks", false, "PLDcnymzs18LXX8I3ERVq0cgWnHE5ARBRc", ""), childVideos, 0);
                break;
            case R.id.latin_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Latin Music Tracks", false, "PLcfQmtiAG0X86jeHk7Tbhjqr6HaYLvZ-c", ""), childVideos, 0);
                break;
            case R.id.country_music:
                PlayerUtils.openVideoPlayer(activity, new PlayListTop(0L, 0L, "Top Country Music Tracks", false, "PLvLX2y1VZ-tGEIwy9yX0CiZEaIWatHo7R", ""), childVideos, 0);
                break;
        }

    }

}
