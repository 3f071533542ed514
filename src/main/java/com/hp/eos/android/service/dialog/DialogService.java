package com.hp.eos.android.service.dialog;

import com.hp.eos.android.view.ProgressMonitor;

/**
 * Dialogs over the page activity: alerts, busy indicators and progress.
 */
public interface DialogService {
	/**
	 * Implicitly public static final: one shared instance for every caller.
	 */
	DialogService dialogService = new DialogServiceImpl();

	/**
	 * Shows an alert; callable from any thread.
	 */
	void alert(String title, String message, String ok);

	/**
	 * Shows an alert from the UI thread, without waiting for it.
	 */
	void alertAsync(String title, String message, String ok);

	ProgressMonitor createProgressMonitor();

	void startBusy(String title, String message);

	/**
	 * Hides the busy indicator, if one shows.
	 */
	void stopBusy();
}
