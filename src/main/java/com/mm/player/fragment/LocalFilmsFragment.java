package com.mm.player.fragment;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.mm.player.MovieFFAndMusic;
import com.mm.player.R;
import com.mm.player.adapter.FilmAdapter;
import com.mm.player.catalog.VideoRepository;
import com.mm.player.data.Category;
import com.mm.player.data.Country;
import com.mm.player.data.MyVideo;
import com.mm.player.data.VideoDao;
import com.mm.player.utils.AdPreferences;
import com.mm.player.utils.DatabaseManager;
import com.mm.player.utils.PlayerUtils;
import com.mm.player.utils.TraceLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists films from the local database in a grid or list, whichever view type the layout provides,
 * and opens the player when one is tapped. On first use it copies the whole catalog from
 * VideoRepository into the database. A static syncing flag and a persisted synced preference guard
 * that copy, and afterwards the all-genres list is shown. loadGenre queries the database by
 * country or category, and loadSeries fetches a country's series from VideoRepository. Both run on
 * worker threads, post results to the adapter on the UI thread and show a progress dialog in the
 * meantime.
 */
public class LocalFilmsFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private VideoDao videoDao;
    private List<MyVideo> films = new ArrayList<>();
    private FilmAdapter adapter;
    private ProgressDialog loadingDialog;
    private AbsListView listView;
    private String genreName = "All Genres";
    /**
     * Set before a series load starts and cleared only by its worker, so a second loadSeries call
     * during that time returns at once.
     */
    private boolean seriesLoading = false;
    /**
     * Static and volatile so that every instance and thread sees the same value; onResume and
     * loadGenre read it to tell whether a sync still owns the dialog.
     */
    private static volatile boolean syncing = false;

    @Override
    protected void initViews(View root) {
        videoDao = DatabaseManager.getInstance(activity).getDaoSession().getVideoDao();
        listView = (AbsListView) root.findViewById(R.id.lvList);
        // Created once and reused when the view is rebuilt, so loaded films survive a view
        // recreation.
        if (adapter == null) {
            adapter = new FilmAdapter(activity, films);
        }
        // The cast chooses the concrete class found in the layout; any other AbsListView subclass
        // would get no adapter.
        if (listView instanceof GridView) {
            ((GridView) listView).setAdapter(adapter);
        } else if (listView instanceof ListView) {
            ((ListView) listView).setAdapter(adapter);
        }

        listView.setOnItemClickListener(this);
        loadAllFilms();
    }

    private void loadAllFilms() {
        // Returns early while a sync is running or after one has been saved, so the full catalog
        // is not fetched again once it succeeds.
        if (syncing) { return; }
        if (new AdPreferences(activity).isSynced()) { return; }
        // Set before the worker starts, so a second call cannot start another sync.
        syncing = true;
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<MyVideo> videos = VideoRepository.getAllFilms(activity);
                    TraceLog.info("Synchronize all films, size: " + videos.size());
                    saveFilms(videos);
                    // Shows the all-genres list after the save, using the same Category value that
                    // onResume uses.
                    loadGenre(new Category("All Genres", -1L));
                } finally {
                    // Cleared in finally so that a thrown fetch or save cannot leave the flag set,
                    // which would block every later sync and the reload in onResume.
                    syncing = false;
                }
            }
        }).start();
    }

    private void saveFilms(List<MyVideo> videos) {
        // An empty or null result leaves synced unset, so a later loadAllFilms call tries again.
        if (videos == null || videos.isEmpty()) {
            return;
        }
        videoDao.getDatabase().beginTransaction();
        try {
            for (MyVideo video : videos) {
                // insert returns the new row id, which is copied back onto the object.
                long vid = videoDao.insert(video);
                video.setVideoId(vid);
            }
            // The synced flag is set, and the rows kept, only when every insert got through
            // without throwing; after a failure the transaction rolls back and the next launch
            // tries again.
            new AdPreferences(activity).setSynced(true);
            videoDao.getDatabase().setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs both after success and after a caught exception, ending the transaction begun
        // above.
        videoDao.getDatabase().endTransaction();
    }

    private void showFilms(final List<MyVideo> list) {
        // A null list leaves the current items on screen. This happens, for example, when
        // loadGenre gets an object that is neither a Country nor a Category.
        if (adapter != null && list != null) {
            TraceLog.debug("Load film size: " + list.size());
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setVideos(list);
                }
            });
        }
    }

    private void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created on the first call and shown again on later ones, so
                // repeated calls reuse one dialog.
                if (loadingDialog == null) {
                    loadingDialog = ProgressDialog.show(activity, "Loading", "Loading films will take few minutes, please wait...");
                } else if (!loadingDialog.isShowing()) {
                    loadingDialog.show();
                }
            }
        });
    }

    private void hideLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    public void loadGenre(final Object byGenre) {
        if (byGenre == null) {
            return;
        }
        showLoading();
        // A Country or Category sets the title from its name. Any other object keeps the previous
        // genreName, still shows the dialog and posts no list.
        if (byGenre instanceof Country) {
            genreName = ((Country) byGenre).getName();
        } else if (byGenre instanceof Category) {
            genreName = ((Category) byGenre).getName();
        }
        if (activity instanceof MovieFFAndMusic) {
            ((MovieFFAndMusic) activity).setGenreTitle(genreName);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MyVideo> videos = null;
                if (byGenre instanceof Country) {
                    videos = videoDao.findByCountry((Country) byGenre);
                } else if (byGenre instanceof Category) {
                    videos = videoDao.findByCategory((Category) byGenre);
                }
                showFilms(videos);
                // While a sync runs, the dialog is left open for the sync to use.
                if (!syncing) {
                    hideLoading();
                }
            }
        }).start();
    }

    public void loadSeries(final Country country) {
        if (seriesLoading) {
            // already loading
            return;
        }
        // For example, a country named France gives the title "TV Series - France".
        genreName = "TV Series - " + country.getName();
        if (activity instanceof MovieFFAndMusic) {
            ((MovieFFAndMusic) activity).setGenreTitle(genreName);
        }
        seriesLoading = true;
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MyVideo> list = VideoRepository.getFilmsByCountry(country);
                showFilms(list);
                hideLoading();
                // Cleared only after the list has been posted and the dialog hidden, so another
                // series load cannot start before then.
                seriesLoading = false;
            }
        }).start();
    }

    public static LocalFilmsFragment newInstance() {
        LocalFilmsFragment fragment = new LocalFilmsFragment();
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the adapter is empty and no sync is running, because a running sync
        // loads the list itself when it finishes.
        if (adapter.getCount() <= 0 && !syncing) {
            loadGenre(new Category("All Genres", -1L));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so that it does not outlive the fragment.
        hideLoading();
    }

    public void filterFilms(String filterText) {
        if (adapter != null) {
            // Android's Filter.filter does its work asynchronously, so the narrowed list appears
            // after this call returns.
            adapter.getFilter().filter(filterText);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_local_film_list;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MyVideo video = adapter.getItem(position);
        ArrayList<MyVideo> childVideos = new ArrayList<>();
        Log.i(getClass().getName(), video.toString());

        // A series is played on its own, at index 0.
        if (video.getIsSeries()) {
            childVideos.add(video);
            position = 0;
            PlayerUtils.openVideoPlayer(activity, null, childVideos, position);
        } else {
            int size = adapter.getCount();
            // With more than 100 items the queue starts at the tapped film. The break is checked
            // after each add, so for position 10 of 500, i runs from 10 to 111, giving 102 films,
            // and playback starts at index 0.
            if (size > 100) {
                for (int i = position; i < size; i++) {
                    childVideos.add(adapter.getItem(i));
                    if ((i - position) > 100) {
                        break;
                    }
                }
                position = 0;
            } else {
                // With 100 or fewer items the whole list is passed and the tapped position is kept
                // as the start index.
                for (int i = 0; i < size; i++) {
                    childVideos.add(adapter.getItem(i));
                }
            }
            PlayerUtils.openVideoPlayer(activity, null, childVideos, position);
        }
    }

    /**
     * The last title set by loadGenre or loadSeries; it starts as "All Genres".
     */
    public String getGenreName() {
        return genreName;
    }
}
