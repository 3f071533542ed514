/*
 * Wraps an indeterminate ProgressBar as a widget: onCreateView builds the bar, and innerView hands
 * it to the base class, returning null until then.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.hp.eos.android.model.BusyModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * A spinning busy indicator, shown while the widget is not hidden.
 */
public class BusyWidget extends AbstractUIWidget<BusyModel> {

	private ProgressBar busy;

	public BusyWidget(BusyModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return busy;
	}

	@Override
	protected void onCreateView(Context context) {
		busy = new ProgressBar(context);
		busy.setIndeterminate(true);
	}
}
