package com.hp.eos.android.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The content view of the page activity, which holds the page fragments.
 */
public class RootLayout extends RelativeLayout {

	public RootLayout(Context context) {
		super(context);
	}
}
