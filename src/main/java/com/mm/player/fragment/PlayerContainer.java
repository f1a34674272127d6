package com.mm.player.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Puts a player fragment into one container view of an activity.
 */
public class PlayerContainer {
	private final FragmentActivity activity;
	private final int containerId;

	public PlayerContainer(FragmentActivity activity, int containerId) {
		this.activity = activity;
		this.containerId = containerId;
	}

	/**
	 * Replaces what the container holds with the fragment; with addToBackStack the back key
	 * brings the previous one back.
	 */
	public void setFragment(Fragment fragment, boolean addToBackStack) {
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.replace(containerId, fragment);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		// The commit runs later, so the fragment is not in the container yet when this returns.
		// After the state is saved, commit throws IllegalStateException.
		transaction.commit();
	}
}
