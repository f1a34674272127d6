/*
 * Shows a list of comments and loads a banner into the root view through AdManager. The fragment
 * keeps its own comment list, which setComments refills and which initViews hands to the adapter
 * when the adapter is first made. So newInstance can set comments before any view exists, and
 * later calls redraw the list once the adapter is there.
 */
package com.mm.player.fragment;

import android.view.View;
import android.widget.ListView;

import com.mm.player.R;
import com.mm.player.ads.AdManager;
import com.mm.player.adapter.CommentAdapter;
import com.mm.player.youtube.data.Comment;

import java.util.ArrayList;
import java.util.List;

public class CommentsFragment extends BaseFragment {

    /**
     * Filled by setComments, which can run before initViews, and given to the adapter when that
     * adapter is first created.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private CommentAdapter adapter;
    private ListView listView;

    @Override
    protected void initViews(View root) {
        listView = (ListView) root.findViewById(R.id.lvList);
        // Created only once and reused when the view is rebuilt, so the comments already held stay
        // attached to the new list view.
        if (adapter == null) {
            adapter = new CommentAdapter(activity, comments);
        }
        listView.setAdapter(adapter);
        AdManager.loadBanner(activity, root);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_top_comments;
    }

    public static CommentsFragment newInstance(List<Comment> comments) {
        CommentsFragment fragment = new CommentsFragment();
        fragment.setComments(comments);
        return fragment;
    }

    /**
     * Set comments and update data to listview
     *
     * @param comments Comments data
     */
    public void setComments(List<Comment> comments) {
        // Cleared first so that repeated calls replace the items rather than append to them; a
        // null argument throws at the loop below.
        this.comments.clear();
        for (Comment comment : comments) {
            this.comments.add(comment);
        }
        // Before initViews there is no adapter yet; the items simply wait in the list until it is
        // created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
