package com.hp.eos.view.refreshable;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The header above a pull-to-refresh view, as tall as the pull.
 */
public class LoadingLayout extends FrameLayout {

	public LoadingLayout(Context context) {
		super(context);
	}
}
