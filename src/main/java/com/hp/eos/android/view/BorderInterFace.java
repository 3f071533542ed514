package com.hp.eos.android.view;

/**
 * A view that clips its content to rounded corners.
 */
public interface BorderInterFace {
	void setCornerRadius(float radius);
}
