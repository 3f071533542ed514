package com.hp.eos.android.view;

/**
 * Follows the progress of an install or a download.
 */
public interface ProgressMonitor {
	void init(long max);

	void init(long max, long value);

	/**
	 * Advances by delta; returns the progress so far.
	 */
	long perform(long delta);

	void done();

	void cancel();
}
