package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.HBoxModel;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines visible children up left to right inside the padded content area: VBoxWidget's rule
 * turned on its side (widths, x, left and right margins).
 */
public class HBoxWidget extends ViewWidget<HBoxModel> {

	public HBoxWidget(HBoxModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	/**
	 * Fixed widths and margins are taken first; children with a percentage width, or none (100%),
	 * share what is left. With the absolute layout, children that set a width are measured against
	 * the whole content size.
	 */
	@Override
	public ERect measureRect(ESize parentContentSize) {
		final boolean absolute = model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute;
		ERect totalRect = measureSelfRect(parentContentSize);
		float parentWidth = parentContentSize.width;
		float parentHeight = parentContentSize.height;
		float paddingTop = model.paddingTop.getValue(parentHeight, 0);
		float paddingRight = model.paddingRight.getValue(parentWidth, 0);
		float paddingBottom = model.paddingBottom.getValue(parentHeight, 0);
		float paddingLeft = model.paddingLeft.getValue(parentWidth, 0);
		contentRect = new ERect(paddingLeft, paddingTop, totalRect.width - paddingLeft - paddingRight,
				totalRect.height - paddingTop - paddingBottom);

		List<AbstractUIWidget<?>> children = new ArrayList<AbstractUIWidget<?>>(subitems);
		float totalFixedWidth = 0, totalPercentageWidth = 0;
		for (AbstractUIWidget<?> widget : children) {
			if (widget.model.isHidden()) {
				continue;
			}
			if (widget.model.marginLeft.isAuto()) {
				widget.model.marginLeft = PNum.ZERO;
			}
			if (widget.model.marginRight.isAuto()) {
				widget.model.marginRight = PNum.ZERO;
			}
			for (PNum length : new PNum[] { widget.model.marginLeft, widget.model.marginRight }) {
				if (length.isFixedValue()) {
					totalFixedWidth += length.value;
				} else if (length.isPercentage()) {
					totalPercentageWidth += length.value;
				}
			}
			PNum width = widget.model.width;
			if (!width.isNotNull()) {
				totalPercentageWidth += 100;
			} else if (width.isPercentage()) {
				totalPercentageWidth += width.value;
			} else {
				totalFixedWidth += width.value;
			}
		}

		if (totalFixedWidth > contentRect.width) {
			totalRect.width = paddingLeft + totalFixedWidth + paddingRight;
			contentRect.width = totalFixedWidth;
		}
		float percentLeftWidth = Math.max(0, contentRect.width - totalFixedWidth);
		// All percentages together fill what is left: 50% and 100% of 300 give 100 and 200.
		ESize virtualSize = new ESize(totalPercentageWidth > 0 ? 100 * percentLeftWidth
				/ totalPercentageWidth : 0, contentRect.height);

		float currentX = 0;
		for (AbstractUIWidget<?> widget : children) {
			if (widget.model.isHidden()) {
				continue;
			}
			ERect expected;
			if (!absolute) {
				expected = widget.measureRect(virtualSize);
			} else if (widget.model.width.isNotNull()) {
				expected = widget.measureRect(contentRect.getSize(), true);
			} else {
				expected = widget.measureRect(virtualSize, true);
			}
			ERect rect = new ERect(contentRect.x + currentX, contentRect.y, expected.width,
					expected.height);
			rect.offset(expected.x, expected.y);
			currentX += expected.x + expected.width
					+ widget.model.marginRight.getValue(absolute ? contentRect.width : virtualSize.width, 0);
			widget.setCurrentRect(rect);
		}

		// the box grows to hold its children
		float right = contentRect.x + currentX + paddingRight;
		if (totalRect.width < right) {
			totalRect.width = right;
		}
		return totalRect;
	}
}
