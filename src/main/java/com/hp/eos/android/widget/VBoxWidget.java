/*
 * Lays out visible children in a vertical stack inside the box's padding and returns the box's own
 * rectangle. Each measure method runs a two-pass Runnable. The first pass totals fixed and
 * percentage heights, with margins included and an unset height counting as 100 percent, and the
 * box grows if the fixed total overflows its content area. The second pass places each child below
 * the previous one, stores the rect with setCurrentRect and records where the stack ends. With
 * visible overflow, children measured taller than their fixed height get a raised model height and
 * the Runnable runs once more. The two variants differ only in the size each child is measured
 * against and how bottom margins are resolved.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.VBoxModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.sandbox.PageSandbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VBoxWidget extends ViewWidget<VBoxModel> {

	public VBoxWidget(VBoxModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	/**
	 * Measures with absolute or default child layout, depending on the model's layout type.
	 */
	@Override
	public ERect measureRect(ESize parentContentSize) {
		ERect rect = null;
		if (model.getLayout() == ViewModel.LayoutType.LayoutTypeAbsolute) {
			rect = measureRectAbsoluteChildren(parentContentSize);
		} else {
			rect = measureRectDefault(parentContentSize);
		}

		return rect;
	}

	/**
	 * Children with a set height are measured against the full content area, and only children
	 * with no height share the leftover height. The second argument to the child's measureRect is
	 * always true here.
	 */
	public ERect measureRectAbsoluteChildren(ESize parentContentSize) {
		ERect totalRect = super.measureRect(parentContentSize);
		final float parentWidth = parentContentSize.width;
		final float parentHeight = parentContentSize.height;

		// padding
		final float paddingTop = model.paddingTop.getValue(parentHeight, 0);
		final float paddingRight = model.paddingRight.getValue(parentWidth, 0);
		final float paddingBottom = model.paddingBottom.getValue(parentHeight,
				0);
		final float paddingLeft = model.paddingLeft.getValue(parentWidth, 0);

		// content size
		contentRect = new ERect(paddingLeft, paddingTop, totalRect.width
				- paddingLeft - paddingRight, totalRect.height - paddingTop
				- paddingBottom);

		// Single-element arrays let the anonymous Runnable write results that the method reads
		// after it runs, because captured locals must be final.
		final boolean[] needMeasureAgain = new boolean[1];
		final float[] lastY = new float[] { 0 };
		
		Runnable measure = new Runnable() {

			@Override
			public void run() {
				float totalFixedHeight = 0, totalPercentageHeight = 0;

				// Iterates a copy of subitems, so changes to that list while children measure do
				// not disturb the loop.
				List<AbstractUIWidget<?>> children = new ArrayList<AbstractUIWidget<?>>();
				children.addAll(subitems);
				for (Iterator<AbstractUIWidget<?>> iter = children.iterator(); iter
						.hasNext();) {
					AbstractUIWidget<?> widget = iter.next();
					if (!widget.model.isHidden()) {
						PNum ph = widget.model.height;

						PNum margin = widget.model.marginTop;
						// An auto margin is rewritten to zero in the child's model, so the change
						// lasts beyond this measurement.
						if (margin.isNotNull() && margin.isAuto()) {
							widget.model.marginTop = PNum.ZERO;
							margin = PNum.ZERO;
						}
						if (margin.isNotNull()) {
							if (margin.isFixedValue()) {
								totalFixedHeight += margin.value;
							} else if (margin.isPercentage()) {
								totalPercentageHeight += margin.value;
							}
						}

						margin = widget.model.marginBottom;
						if (margin.isNotNull() && margin.isAuto()) {
							widget.model.marginBottom = PNum.ZERO;
							margin = PNum.ZERO;
						}
						if (margin.isNotNull()) {
							if (margin.isFixedValue()) {
								totalFixedHeight += margin.value;
							} else if (margin.isPercentage()) {
								totalPercentageHeight += margin.value;
							}
						}

						// A child without a height counts as 100 percent, so it shares the
						// leftover height with the percentage children.
						if (ph.isNotNull()) {
							if (ph.isPercentage()) {
								totalPercentageHeight += ph.value;
							} else {
								totalFixedHeight += ph.value;
							}
						} else {
							totalPercentageHeight += 100;
						}
					}
				}

				// Fixed heights that exceed the content area grow both the content area and the
				// box, and the percentage children then get no leftover height.
				if (totalFixedHeight > contentRect.height) {
					totalRect.height = paddingTop + totalFixedHeight
							+ paddingBottom;
					contentRect.height = totalFixedHeight;
				}

				float percentLeftHeight = (contentRect.height - totalFixedHeight);
				if (percentLeftHeight < 0)
					percentLeftHeight = 0;
				// The virtual height is scaled so that a child taking p% of it receives p/total of
				// the leftover height. For example, with content height 300, fixed total 100 and
				// children at 50% and unset (100), the total is 150 and the virtual height is
				// 133.3, so the two children get 66.7 and 133.3, which fills the 200 left.
				ESize virtualSize = totalPercentageHeight > 0 ? new ESize(
						contentRect.width, 100 * percentLeftHeight
								/ totalPercentageHeight) : new ESize(
						contentRect.width, 0);

				float currentY = 0;

				children = new ArrayList<AbstractUIWidget<?>>();
				children.addAll(subitems);
				for (Iterator<AbstractUIWidget<?>> iter = children.iterator(); iter
						.hasNext();) {
					AbstractUIWidget<?> widget = iter.next();
					if (!widget.model.isHidden()) {
						ERect rect = new ERect();
						PNum ph = widget.model.height;

						rect.x = contentRect.x;
						rect.y = contentRect.y + currentY;
						rect.width = contentRect.width;

						ERect expectedRect = null;
						if (ph.isNotNull()) {
							expectedRect = widget
									.measureRect(contentRect.getSize(), true);
						} else {
							expectedRect = widget.measureRect(virtualSize, true);
						}

						rect.width = expectedRect.width;
						rect.height = expectedRect.height;
						rect.offset(expectedRect.x, expectedRect.y);
						// The child's measured y (its offset inside the slot) and its height move
						// the cursor down, and the bottom margin, resolved against the content
						// height, is added.
						currentY += expectedRect.y
								+ expectedRect.height
								+ widget
										.getModel().marginBottom
										.getValue(contentRect.height, 0);

						// With visible overflow, a fixed-height ViewWidget whose content measured
						// taller has its model height raised to the measured height, and the flag
						// asks for a second run.
						if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible
								&& widget instanceof ViewWidget) {
							if (ph.isNotNull() && ph.isNotPercentage()) {
								if (ph.value < expectedRect.height) {
									widget.model.height = PNum
											.pnumWith(expectedRect.height,
													false);
									needMeasureAgain[0] = true;
								}
							}
						}

						widget.setCurrentRect(rect);
						// Overwritten by each visible child, so it ends as the bottom of the last
						// visible child plus the bottom padding. It stays 0 when no child is
						// visible.
						lastY[0] = contentRect.y + currentY + paddingBottom;
					}
				}
			}
		};

		measure.run();

		// Runs at most once more, using the raised child heights, so the adjustment below fits the
		// box to where its children end.
		if (needMeasureAgain[0]) {
			measure.run();
		}
		
		// The box grows to where its children end. If the box's own height is fixed but smaller
		// than the grown rect, it is set back to the children's end, so the growth from the fixed
		// total is trimmed to the real content.
		if (totalRect.height < lastY[0]) {
			totalRect.height = lastY[0];
		} else if (!model.height.percentage && model.height.value < totalRect.height) {
			if(totalRect.height != lastY[0]) {
				totalRect.height = lastY[0];
			}
		}

		return totalRect;
	}

	/**
	 * Same algorithm as measureRectAbsoluteChildren, except that every child is measured against
	 * the shared virtual size and bottom margins are resolved against the virtual height.
	 */
	public ERect measureRectDefault(ESize parentContentSize) {
		ERect totalRect = super.measureRect(parentContentSize);
		final float parentWidth = parentContentSize.width;
		final float parentHeight = parentContentSize.height;

		// padding
		final float paddingTop = model.paddingTop.getValue(parentHeight, 0);
		final float paddingRight = model.paddingRight.getValue(parentWidth, 0);
		final float paddingBottom = model.paddingBottom.getValue(parentHeight,
				0);
		final float paddingLeft = model.paddingLeft.getValue(parentWidth, 0);

		// content size
		contentRect = new ERect(paddingLeft, paddingTop, totalRect.width
				- paddingLeft - paddingRight, totalRect.height - paddingTop
				- paddingBottom);

		final boolean[] needMeasureAgain = new boolean[1];
		final float[] lastY = new float[] { 0 };
		
		Runnable measure = new Runnable() {

			@Override
			public void run() {
				float totalFixedHeight = 0, totalPercentageHeight = 0;

				List<AbstractUIWidget<?>> children = new ArrayList<AbstractUIWidget<?>>();
				children.addAll(subitems);
				for (Iterator<AbstractUIWidget<?>> iter = children.iterator(); iter
						.hasNext();) {
					AbstractUIWidget<?> widget = iter.next();
					if (!widget.model.isHidden()) {
						PNum ph = widget.model.height;

						PNum margin = widget.model.marginTop;
						if (margin.isNotNull() && margin.isAuto()) {
							widget.model.marginTop = PNum.ZERO;
							margin = PNum.ZERO;
						}
						if (margin.isNotNull()) {
							if (margin.isFixedValue()) {
								totalFixedHeight += margin.value;
							} else if (margin.isPercentage()) {
								totalPercentageHeight += margin.value;
							}
						}

						margin = widget.model.marginBottom;
						if (margin.isNotNull() && margin.isAuto()) {
							widget.model.marginBottom = PNum.ZERO;
							margin = PNum.ZERO;
						}
						if (margin.isNotNull()) {
							if (margin.isFixedValue()) {
								totalFixedHeight += margin.value;
							} else if (margin.isPercentage()) {
								totalPercentageHeight += margin.value;
							}
						}

						if (ph.isNotNull()) {
							if (ph.isPercentage()) {
								totalPercentageHeight += ph.value;
							} else {
								totalFixedHeight += ph.value;
							}
						} else {
							totalPercentageHeight += 100;
						}
					}
				}

				if (totalFixedHeight > contentRect.height) {
					totalRect.height = paddingTop + totalFixedHeight
							+ paddingBottom;
					contentRect.height = totalFixedHeight;
				}

				float percentLeftHeight = (contentRect.height - totalFixedHeight);
				if (percentLeftHeight < 0)
					percentLeftHeight = 0;
				ESize virtualSize = totalPercentageHeight > 0 ? new ESize(
						contentRect.width, 100 * percentLeftHeight
								/ totalPercentageHeight) : new ESize(
						contentRect.width, 0);

				float currentY = 0;

				children = new ArrayList<AbstractUIWidget<?>>();
				children.addAll(subitems);
				for (Iterator<AbstractUIWidget<?>> iter = children.iterator(); iter
						.hasNext();) {
					AbstractUIWidget<?> widget = iter.next();
					if (!widget.model.isHidden()) {
						ERect rect = new ERect();
						PNum ph = widget.model.height;

						rect.x = contentRect.x;
						rect.y = contentRect.y + currentY;
						rect.width = contentRect.width;

						// Even children with a set height get virtualSize here, not the content
						// area.
						ERect expectedRect = widget.measureRect(virtualSize);
						rect.width = expectedRect.width;
						rect.height = expectedRect.height;
						rect.offset(expectedRect.x, expectedRect.y);
						currentY += expectedRect.y
								+ expectedRect.height
								+ widget
										.getModel().marginBottom
										.getValue(virtualSize.height, 0);

						if (model.overflow == ViewModel.OverflowType.OverflowTypeVisible
								&& widget instanceof ViewWidget) {
							if (ph.isNotNull() && ph.isNotPercentage()) {
								if (ph.value < expectedRect.height) {
									widget.model.height = PNum
											.pnumWith(expectedRect.height,
													false);
									needMeasureAgain[0] = true;
								}
							}
						}

						widget.setCurrentRect(rect);
						lastY[0] = contentRect.y + currentY + paddingBottom;
					}
				}
			}
		};

		measure.run();

		if (needMeasureAgain[0]) {
			measure.run();
		}
		
		// The final height follows the same rule as the absolute variant: grow to the stack's end,
		// or trim a grown fixed-height box back to it.
		if (totalRect.height < lastY[0]) {
			totalRect.height = lastY[0];
		} else if (!model.height.percentage && model.height.value < totalRect.height) {
			if(totalRect.height != lastY[0]) {
				totalRect.height = lastY[0];
			}
		}

		return totalRect;
	}
}
