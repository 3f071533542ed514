/*
 * Builds a horizontal toolbar whose views are kept index-aligned with the model's subitems list.
 * onCreateView allocates one view per subitem, and addChild, updateItemMap, removeChildAt and
 * removeAllChildren always change the list and the toolbar's children together, so either can be
 * indexed with the other's position. allocItem turns an item model into a text button, an image
 * button, a flexible spacer or a fixed-width spacer. applyViewFrame then resizes the buttons to
 * the bar's height. onDestroy releases the views and recycles the background bitmap that
 * reloadBackground decoded.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ToolBarModel;
import com.hp.eos.android.model.ToolBarModel.ToolBarItemModel;
import com.hp.eos.android.model.data.MapModelData;
import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.TextViewUtils;
import com.hp.eos.android.view.StateButton;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ToolBarWidget extends AbstractUIWidget<ToolBarModel> implements
		ToolBarWidgetDelegate {

	/**
	 * Created in onCreateView and returned by innerView, so every other method here needs
	 * onCreateView to have run first.
	 */
	private LinearLayout toolBar;

	/**
	 * Kept in a field so onDestroy can recycle the bitmap that reloadBackground decoded.
	 */
	private Bitmap backgroundImage;

	@Override
	public View innerView() {
		return toolBar;
	}

	/**
	 * Only StateButton children are resized; spacers keep their own layout params. Each button
	 * gets 3dip margins on every side and a height of 80% of the frame height.
	 */
	protected void applyViewFrame(View widgetView, ERect r) {
		super.applyViewFrame(widgetView, r);

		for (int i = 0; i < toolBar.getChildCount(); i++) {
			ViewGroup.MarginLayoutParams l = (ViewGroup.MarginLayoutParams) toolBar
					.getChildAt(i).getLayoutParams();

			if (toolBar.getChildAt(i) instanceof StateButton) {
				StateButton s = (StateButton) toolBar.getChildAt(i);
				l.leftMargin = OSUtils.dip2pix(3);
				l.topMargin = OSUtils.dip2pix(3);
				l.rightMargin = OSUtils.dip2pix(3);
				l.bottomMargin = OSUtils.dip2pix(3);
				// Image buttons start at their bitmap size, and the width is scaled by the same
				// factor as the height. For example, a 40x40 bitmap in a 50-high frame gives scale
				// 1.25, a height of 40 and a width of 40.
				if (s.getText().toString().trim().equals("")) {
					float scale = r.height / l.height;
					l.height = (int) (r.height * 0.8);
					l.width = (int) (l.width * scale * 0.8);
				} else {
					// Text buttons are 1.5 times the measured text length wide, but never narrower
					// than they are tall. For example, text 30px long in a 50-high frame gives
					// height 40 and width 45, while text 20px long gives width 30, which is raised
					// to 40.
					float textLength = TextViewUtils.getTextViewLength(s, s
							.getText().toString());
					TextViewUtils.getTextViewHeight(s, s.getText().toString());
					l.height = (int) (r.height * 0.8);
					l.width = (int) (textLength * 1.5F);
					if (l.width < l.height) {
						l.width = l.height;
					}
				}

			}
		}
	}

	public ToolBarWidget(ToolBarModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {
		toolBar = new LinearLayout(context);
		toolBar.setPadding(0, 0, 0, 0);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar.setGravity(Gravity.CENTER_VERTICAL);

		// allocItem gives every item a view, so the bar's children and its subitems share their
		// indexes.
		List<ToolBarModel.ToolBarItemModel> subitems = model.getSubitems();
		int count = subitems.size();
		for (int i = 0; i < count; i++) {
			ToolBarModel.ToolBarItemModel tim = subitems.get(i);
			View item = allocItem(tim);
			if (item != null) {
				toolBar.addView(item);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void addChild(Object child) {
		// Children that are not a Map are ignored. The new item goes at the end of both the model
		// list and the bar, and reloadRect then lays the widget out again.
		if (child instanceof Map) {
			ModelData modelData = new MapModelData((Map<String, Object>) child);
			ToolBarModel.ToolBarItemModel tim = new ToolBarItemModel();
			ToolBarModel.updateItemModel(tim, modelData);

			View item = allocItem(tim);
			model.getSubitems().add(tim);
			this.toolBar.addView(item);
			super.reloadRect();
		}

	}

	@Override
	public void removeAllChildren() {
		model.getSubitems().clear();
		toolBar.removeAllViews();
	}

	public void removeChildAt(int idx) {
		// Out-of-range indexes are ignored rather than thrown. The check is against the child
		// count, which matches the subitem count.
		if (idx < 0 || idx >= this.toolBar.getChildCount()) {
			return;
		}
		model.getSubitems().remove(idx);
		this.toolBar.removeViewAt(idx);
	}

	protected void reloadBackground(View widgetView) {

		// Decoded from a resource next to this class on each call; the toolbar_bg.png image is
		// then set as the bar's background.
		backgroundImage = BitmapFactory.decodeStream(this.getClass()
				.getResourceAsStream("toolbar_bg.png"));

		toolBar.setBackgroundDrawable(new BitmapDrawable(backgroundImage));
	}

	/**
	 * Returns an empty view, which keeps the item's place, when the type is null or unsupported,
	 * or when a button image fails to load.
	 */
	public View allocItem(ToolBarItemModel tim) {
		View item = null;
		if (tim.getType() != null) {
			switch (tim.getType()) {
			case ToolBarItemMTypeButton:
				if (!tim.isDone()) {
					tim.isBorder();
				}

				// With no image, a button is built from the item's label on the default button
				// background and wraps its content.
				if (StringUtils.isEmpty(tim.getImage())) {
					item = createDefaultItemButton(tim);
				} else {
					// The button's layout size starts at the bitmap's pixel size, which
					// applyViewFrame later scales.
					Bitmap bitmap = pageSandbox.getAppSandbox().loadImage(
							tim.getImage());
					if (bitmap != null) {
						ToolBarItemButton v = new ToolBarItemButton(
								RuntimeContext.getContext(), tim, bitmap);
						LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
								bitmap.getWidth(), bitmap.getHeight());
						v.setLayoutParams(subLp);
						item = v;
					}
				}

				break;
			// A weight of 1 makes this spacer take the width that the other items leave over,
			// pushing later items to the far end.
			case ToolBarItemMTypeSpaceFill: {
				LinearLayout v = new LinearLayout(
						RuntimeContext.getContext());

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				lp.weight = 1;
				v.setLayoutParams(lp);
				item = v;
			}
				break;
			// Fixed spacer whose width is the item's width value taken as pixels.
			case ToolBarItemMTypeSpaceFix: {
				LinearLayout v = new LinearLayout(
						RuntimeContext.getContext());
				v.setLayoutParams(new LinearLayout.LayoutParams(
						(int) tim.getWidth().value,
						LinearLayout.LayoutParams.FILL_PARENT));
				item = v;
			}
				break;

			default:
				break;
			}
		}
		if (item == null) {
			item = new View(RuntimeContext.getContext());
			item.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
		return item;
	}

	public void updateItemMap(ModelData modelData, int idx) {
		
		ToolBarModel.ToolBarItemModel m = new ToolBarModel.ToolBarItemModel();
		ToolBarModel.updateItemModel(m, modelData);
		View barItem = allocItem(m);
		// An index at or past the end appends the item rather than placing it at idx. Otherwise
		// the model entry and the view at idx are both replaced, which keeps the two aligned.
		if (toolBar.getChildCount() <= idx) {
			model.getSubitems().add(m);
			toolBar.addView(barItem);
		} else {
			model.getSubitems().set(idx, m);
			toolBar.removeViewAt(idx);
			toolBar.addView(barItem, idx);
		}
		// Sizes the new button at once when the widget already has a frame; before the first
		// layout there is none to apply.
		if(currentRect!=null){
			applyViewFrame(toolBar, currentRect);
		}
	}
	
	public void update_index(String json, int idx) {
		updateItemMap(ModelDataFactory.parse(json), idx);
	}

	
	public void release() {
	}

	public void onDestroy() {
		super.onDestroy();
		toolBar.removeAllViews();
		// The background is cleared before the bitmap is recycled, so the bar no longer refers to
		// it.
		toolBar.setBackgroundDrawable(null);

		if (backgroundImage != null && !backgroundImage.isRecycled()) {
			backgroundImage.recycle();
		}
	}

	private ToolBarItemButton createDefaultItemButton(ToolBarItemModel tim) {
		ToolBarItemButton v = new ToolBarItemButton(
				RuntimeContext.getContext(), tim, null);
		v.setText(tim.getLabel());
		v.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return v;
	}

	class ToolBarItemButton extends StateButton {

		private ToolBarItemModel itemModel;

		private ToolBarItemButton(Context context,
				final ToolBarItemModel itemModel, Bitmap image) {
			super(context);
			// White text over either the item's bitmap or the bundled toolbar_button.png. The
			// third background drawable layers a translucent dark colour (alpha 100 of 255) over
			// the same image.
			this.setTextColor(Color.WHITE);

			this.itemModel = itemModel;

			if (image != null) {
				BitmapDrawable d = new BitmapDrawable(image);
				setBackgroundDrawable(
						d, // up
						d, // over
						new LayerDrawable(new Drawable[] {
								d,
								new ColorDrawable(Color.argb(100, 5, 5, 5)) }));
			} else {
				BitmapDrawable d = new BitmapDrawable(this.getClass()
						.getResourceAsStream("toolbar_button.png"));
				setBackgroundDrawable(
						d, // up
						d, // over
						new LayerDrawable(new Drawable[] {
								d,
								new ColorDrawable(Color.argb(100, 5, 5, 5)) }));
			}

			// A click runs the item's onclick value through OSUtils.executeDirect in this widget's
			// page sandbox.
			this.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					OSUtils.executeDirect(itemModel.getOnclick(),
							pageSandbox);
					getWidth();
				}
			});
		}

	}

}
