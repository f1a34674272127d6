package com.mm.player.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base for all fragments here. It inflates getLayoutResId() and then calls initViews on the new
 * root view.
 */
public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // restoreState runs before the views are inflated, so restored fields are already set when
        // initViews reads them.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        View root = inflater.inflate(getLayoutResId(), container, false);
        initViews(root);
        return root;
    }

    /**
     * Override this method to restore data from the saved state
     *
     * @param savedInstanceState is not null
     */
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }


    /**
     * Override this method to return layout resource id
     *
     * @return Resource id
     */
    protected abstract int getLayoutResId();

    /**
     * Override this method to init views
     *
     * @param rootView must not be null
     */
    protected abstract void initViews(View rootView);


}
