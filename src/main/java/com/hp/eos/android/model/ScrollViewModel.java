package com.hp.eos.android.model;

/**
 * A view whose children scroll; without deceleration a fling stops at once.
 */
public class ScrollViewModel extends ViewModel {
	private static final long serialVersionUID = 1L;

	public boolean decelerationEnabled = true;

	public ScrollViewModel() {
		overflow = OverflowType.OverflowTypeScroll;
	}

	public boolean getDecelerationEnabled() {
		return decelerationEnabled;
	}
}
