/*
 * Builds a StateListDrawable background from up to three drawables, adding only those that are not
 * null.
 */
package com.hp.eos.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * A button whose background changes with its state: normal, focused (over) and pressed.
 */
public class StateButton extends Button {

	public StateButton(Context context) {
		super(context);
	}

	@SuppressWarnings("deprecation")
	public void setBackgroundDrawable(Drawable up, Drawable over, Drawable pressed) {
		StateListDrawable states = new StateListDrawable();
		// States match in the order they are added, so pressed wins over focused, and the empty
		// state set added last matches any state.
		if (pressed != null) {
			states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		}
		if (over != null) {
			states.addState(new int[] { android.R.attr.state_focused }, over);
		}
		if (up != null) {
			states.addState(new int[] {}, up);
		}
		setBackgroundDrawable(states);
	}
}
