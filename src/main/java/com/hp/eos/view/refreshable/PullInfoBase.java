package com.hp.eos.view.refreshable;

import android.view.View;

/**
 * The widget behind a pull-to-refresh view: how far to pull, what the header shows, and what to
 * do when the pull is ready or released.
 */
public interface PullInfoBase {
	/**
	 * Keeps the header that the pull shows.
	 */
	void setLoadingLayout(LoadingLayout layout);

	/**
	 * How far a pull must go to refresh, in pixels; 0 for no refresh.
	 */
	int getDragDownMinMovement();

	View getPullDragDownView();

	/**
	 * The pull went past the threshold (true) or back (false).
	 */
	void onDragDownStateChange(boolean ready);

	void onDragDownAction(boolean refresh);
}
