/*
 * Wraps an Android Switch whose checked state mirrors model.value in both directions: setValue
 * goes through reload to setChecked, and a user toggle writes the model and calls onchange.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.hp.eos.android.model.SwitchModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;

/**
 * An on/off switch built from a SwitchModel; each toggle calls onchange with the widget and the
 * new value.
 */
public class SwitchWidget extends AbstractUIWidget<SwitchModel> {

	private Switch toggle;

	public SwitchWidget(SwitchModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return toggle;
	}

	@Override
	protected void onCreateView(Context context) {
		toggle = new Switch(context);
		toggle.setChecked(model.value);
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// setChecked from onReload also fires this listener, but by then model.value
				// already equals checked, so onchange is not called for changes made from code.
				if (model.value != checked) {
					model.value = checked;
					// Keeping stableModel in step stops the next onReload from setting the switch
					// again.
					stableModel.value = checked;
					OSUtils.executeDirect(model.onchange, pageSandbox, SwitchWidget.this, checked);
				}
			}
		});
	}

	@Override
	protected void onReload() {
		if (stableModel.value != model.value) {
			stableModel.value = model.value;
			toggle.setChecked(model.value);
		}
	}

	public boolean getValue() {
		return model.value;
	}

	public void setValue(boolean value) {
		model.value = value;
		reload();
	}
}
