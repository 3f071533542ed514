/*
 * Shows alerts, a single busy spinner and progress-bar dialogs over the root activity. Every UI
 * change goes through RuntimeContext.runOnUiThread, so callers can be on any thread. The busy
 * field is shared by startBusy and stopBusy, and it is read and written only inside their posted
 * runnables. Each progress monitor owns its own dialog and counters.
 */
package com.hp.eos.android.service.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.view.ProgressMonitor;

/**
 * @see DialogService
 */
@SuppressWarnings("deprecation")
class DialogServiceImpl implements DialogService {
	private static final String TAG = DialogServiceImpl.class.getSimpleName();

	private ProgressDialog busy;

	@Override
	public void alert(final String title, final String message, final String ok) {
		// When there is no root activity, the alert is only written to the log and no dialog is
		// shown.
		if (RuntimeContext.getRootActivity() == null) {
			Log.w(TAG, title + ": " + message);
			return;
		}
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(RuntimeContext.getRootActivity()).setTitle(title)
						.setMessage(message).setCancelable(false)
						.setPositiveButton(ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
			}
		});
	}

	@Override
	public void alertAsync(String title, String message, String ok) {
		// alert already posts its work and returns without waiting, so both methods behave the
		// same.
		alert(title, message, ok);
	}

	@Override
	public ProgressMonitor createProgressMonitor() {
		return new DialogProgressMonitor();
	}

	@Override
	public void startBusy(final String title, final String message) {
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Activity activity = RuntimeContext.getRootActivity();
				// While a spinner is showing, another startBusy is ignored. The spinner is
				// indeterminate and cannot be cancelled.
				if (activity != null && (busy == null || !busy.isShowing())) {
					busy = ProgressDialog.show(activity, title, message, true, false);
				}
			}
		});
	}

	@Override
	public void stopBusy() {
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (busy != null && busy.isShowing()) {
					busy.dismiss();
				}
				// busy is cleared even when it was not showing, so the next startBusy builds a new
				// dialog.
				busy = null;
			}
		});
	}

	/**
	 * A progress bar dialog, shown from init until done or cancel.
	 */
	private static class DialogProgressMonitor implements ProgressMonitor {
		private ProgressDialog dialog;
		private long max;
		private long value;

		@Override
		public void init(long max) {
			// A monitor started this way begins at zero.
			init(max, 0);
		}

		@Override
		public void init(final long max, final long value) {
			this.max = max;
			this.value = value;
			RuntimeContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Activity activity = RuntimeContext.getRootActivity();
					if (activity != null) {
						dialog = new ProgressDialog(activity);
						dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						dialog.setCancelable(false);
						// The bar always counts in percent, and update converts value into that
						// range.
						dialog.setMax(100);
						dialog.show();
						// Applies the starting value at once, because perform may not be called
						// before the bar first shows.
						update();
					}
				}
			});
		}

		@Override
		public synchronized long perform(long delta) {
			// value keeps a running total, and that total is returned. The bar update is posted to
			// the UI thread, so the display can lag behind the number returned.
			value += delta;
			RuntimeContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
			return value;
		}

		private synchronized void update() {
			// When max is 0 or less, the bar is left as it is, which avoids a division by zero.
			if (dialog != null && max > 0) {
				// The multiplication comes before the division and is done in long arithmetic. For
				// example, value 30 with max 120 gives 3000 / 120 = 25 percent.
				dialog.setProgress((int) (value * 100 / max));
			}
		}

		@Override
		public void done() {
			// Finishing and cancelling both just dismiss the bar.
			cancel();
		}

		@Override
		public void cancel() {
			RuntimeContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// dialog is null when there was no activity at init or when the bar was
					// already dismissed.
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			});
		}
	}
}
