/*
 * Wraps a StateButton as a scriptable widget. onCreateView builds the button from the ButtonModel
 * and wires the click and touch listeners. onReload later pushes onto the view only the model
 * fields that differ from stableModel, then records them. The setters write the model and call
 * reload, which also re-applies the enabled state. Each event handler runs either a script string
 * in the page sandbox or a LuaFunction that receives this widget.
 */
package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.IBinder;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ButtonModel;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;

import org.apache.commons.lang.ObjectUtils;

@SuppressWarnings("deprecation")
public class ButtonWidget extends AbstractUIWidget<ButtonModel>
		implements ButtonWidgetDelegate {

	/**
	 * Set only in onCreateView. Before that it is null, which addlistener guards against, but
	 * onReload and reloadBackground do not.
	 */
	private StateButton button;

	public ButtonWidget(ButtonModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	protected void onCreateView(Context context) {

		button = new StateButton(context);
		button.setTag("button");
		// Removes the platform button background and padding; reloadBackground later installs the
		// widget's own drawables.
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		if (model.getLabel() != null) {
			button.setText(String.valueOf(model.getLabel()));
		}
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A failing click handler is logged and swallowed, so the exception does not leave
				// the UI callback.
				try {
					onButtonClick((Button) v);
				} catch (Exception e) {
					Log.e(TAG, "onCreateView");
					e.printStackTrace();
				}
			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					onButtonTouchDown();
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					onButtonTouchUp();
					break;
				}
				}
				// Returning false leaves the event unconsumed, so the button still receives its
				// click and pressed-state handling.
				return false;
			}
		});
		
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model.getFontSize()));

		// A font name takes precedence and is always created bold. Fake bold is used only when no
		// font name is set.
		if (model.getFontName() != null) {

			TextPaint tp = button.getPaint();
			Typeface typeface = Typeface.create(getFontNameType(model.getFontName()),
					Typeface.BOLD);
			tp.setTypeface(typeface);

		} else if (model.isBold()) {

			TextPaint tp = button.getPaint();
			tp.setFakeBoldText(true);

		}

		// An align value other than left, center or right keeps the current gravity.
		if(model.getAlign() != null){
			if (model.getAlign().equals("left")) {
				button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			} else if (model.getAlign().equals("center")) {
				button.setGravity(Gravity.CENTER);
			} else if (model.getAlign().equals("right")) {
				button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
		}
				
		if (model.getColor() != null){
			// If the color cannot be read, the text falls back to transparent; a null color gives
			// black.
			button.setTextColor(ColorUtils.getColorFromObject(model.getColor(), Color.TRANSPARENT));
		}else{
			button.setTextColor(Color.BLACK);
		}
		
		addlistener();

	}

	@Override
	public void reload() {
		super.reload();
		addlistener();
	}

	public void addlistener() {

		if (button != null) {

			// A disabled button also stops delivering onclick.
			if (model.touchDisabled)
				button.setEnabled(false);
			else
				button.setEnabled(true);

		}

	}
	
	
	
	/**
	 * The codes "1" to "5" map to built-in typefaces, for example "3" gives MONOSPACE. Any other
	 * name is looked up in LUA_DeviceInfoService.TYPE_FACES and falls back to DEFAULT if it is not
	 * registered.
	 */
	static Typeface getFontNameType(String fontName) {
		Typeface typeface;
		if ("1".equals(fontName)) {
			typeface = Typeface.DEFAULT;
		} else if ("2".equals(fontName)) {
			typeface = Typeface.DEFAULT_BOLD;
		} else if ("3".equals(fontName)) {
			typeface = Typeface.MONOSPACE;
		} else if ("4".equals(fontName)) {
			typeface = Typeface.SANS_SERIF;
		} else if ("5".equals(fontName)) {
			typeface = Typeface.SERIF;
		} else {
			typeface = LUA_DeviceInfoService.TYPE_FACES.get(fontName);
			if(typeface == null){
				typeface = Typeface.DEFAULT;
			}
		}
		return typeface;
	}

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	protected void reloadBackground(View view) {
		ArrayList<Drawable> list = new ArrayList<Drawable>(3);
		// Layers stack bottom to top as color, gradient, image, border. A single layer is used
		// directly, while zero or several layers are wrapped in a LayerDrawable.
		if(colorDrawable!=null) list.add(colorDrawable);
		if(gradientDrawable!=null) list.add(gradientDrawable);
		if(imageDrawable!=null) list.add(imageDrawable);
		if(borderDrawable!=null) list.add(borderDrawable);
		
		Drawable drawable;
		if(list.size() == 1)  drawable = list.get(0);
		else{
			drawable =  new LayerDrawable(list.toArray(new Drawable[list.size()]));
		}
		
		// NaN means no background alpha was set, so the drawable keeps its own alpha.
		if(!Float.isNaN(model.backgroundAlpha)){
			drawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
		}
		
		// The pressed look is the same layers plus a dark overlay on top with alpha 100 of 255
		// (about 39%). When backgroundAlpha is set it replaces that alpha. The same normal
		// drawable is passed for the first two states.
		if(model.showsTouch){
			ColorDrawable cd = new ColorDrawable(Color.argb(100, 5, 5, 5));
			if(!Float.isNaN(model.backgroundAlpha)){
				cd.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
			}
			list.add(cd);
			LayerDrawable pressed =  new LayerDrawable(list.toArray(new Drawable[list.size()]));
			
			button.setBackgroundDrawable(drawable, drawable, pressed);
		}else{
			button.setBackgroundDrawable(drawable);
		}
	}

	private void onButtonClick(Button btn) {

		// Hide the soft keyboard of the currently focused view before handling the click
		View view = RuntimeContext.getRootActivity().getCurrentFocus();
		// There may be no focused view, or it may not be attached to a window; in both cases the
		// keyboard is left alone.
		if (view != null) {
			IBinder binder = view.getWindowToken();
			if (binder != null) {
				InputMethodManager imm = (InputMethodManager) RuntimeContext
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(binder,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		// Handlers of any type other than String or LuaFunction are ignored.
		if (model.getOnclick() instanceof String) {
			OSUtils.executeDirect(String.valueOf(model.getOnclick()),
					pageSandbox);
		} else if (model.getOnclick() instanceof LuaFunction) {

			LuaFunction func = (LuaFunction) model.getOnclick();
			func.executeWithoutReturnValue(this);
		}

	}

	public void onButtonTouchDown() {

		if (model.getOnmousedown() instanceof String) {
			OSUtils.executeDirect(String.valueOf(model.getOnmousedown()),
					pageSandbox);
		} else if (model.getOnmousedown() instanceof LuaFunction) {

			LuaFunction func = (LuaFunction) model.getOnmousedown();
			func.executeWithoutReturnValue(this);
		}
	}

	public void onButtonTouchUp() {

		if (model.getOnmouseup() instanceof String) {
			OSUtils.executeDirect(String.valueOf(model.getOnmouseup()),
					pageSandbox);
		} else if (model.getOnmouseup() instanceof LuaFunction) {

			LuaFunction func = (LuaFunction) model.getOnmouseup();
			func.executeWithoutReturnValue(this);
		}
	}

	@Override
	public View innerView() {
		return button;
	}

	@Override
	public void setOnclick(Object sc) {
		// Releases the reference held by the previous handler before storing the new one.
		OSUtils.unref(this.model.onclick);
		model.setOnclick(sc);
	}

	@Override
	public Object getOnclick() {
		return model.getOnclick();
	}

	@Override
	public Object getLabel() {
		return model.getLabel();
	}

	public Object getOnmousedown() {
		return model.getOnmousedown();
	}

	public void setOnmousedown(Object onmousedown) {
		model.setOnmousedown(onmousedown);
	}

	public Object getOnmouseup() {
		return model.getOnmouseup();
	}

	public void setOnmouseup(Object onmouseup) {
		model.setOnmouseup(onmouseup);
	}
	
	@Override
	protected void onReload() {

		// NaN never equals itself, so the first part skips the update when both sizes are unset.
		// Example: stable 12 and model 14 applies 14 and records it; both NaN does nothing.
		if (((!Float.isNaN(stableModel.fontSize)) || (!Float.isNaN(model.fontSize))) && (stableModel.fontSize != model.fontSize)) {
			stableModel.fontSize = model.fontSize;
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						calcFontSize(model.getFontSize()));
		}

		// Fields are compared by reference, so an equal but distinct string still triggers a
		// re-apply.
		if (stableModel.fontName != model.fontName) {
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface typeface = Typeface.create(
						getFontNameType(model.getFontName()), Typeface.BOLD);
				button.setTypeface(typeface);
			} else if (model.isBold()) {
				TextPaint tp = button.getPaint();
				tp.setFakeBoldText(true);
			} else {
				button.setTypeface(Typeface.DEFAULT);
			}
		}

		if (stableModel.label != model.label) {
			stableModel.label = model.label;
			if (model.getLabel() != null) {
				button.setText(String.valueOf(model.getLabel()));
			} else {
				button.setText("");
			}
		}

		if (stableModel.color != model.color) {
			stableModel.color = model.color;
			if (model.getColor() != null) {
				button.setTextColor(ColorUtils.getColorFromObject(
						model.getColor(), Color.TRANSPARENT));
			} else {
				button.setTextColor(Color.BLACK);
			}
		}

		// Bold is handled separately from the font branch, so turning bold off clears fake bold
		// even when the font name is unchanged.
		if (stableModel.bold != model.bold){
			stableModel.bold = model.bold;
			TextPaint tp = button.getPaint();
			if (model.isBold()) {
				tp.setFakeBoldText(true);
			} else {
				tp.setFakeBoldText(false);
			}
		}

		if (stableModel.align != model.align) {
			stableModel.align = model.align;
			if (model.getAlign() != null) {
				if (model.getAlign().equals("left")) {
					button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				} else if (model.getAlign().equals("center")) {
					button.setGravity(Gravity.CENTER);
				} else if (model.getAlign().equals("right")) {
					button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
			}
		}
	}



	@Override
	public void setFontSize(float fontSize) {
		model.setFontSize(fontSize);
		reload();
	}

	@Override
	public float getFontSize() {
		return model.getFontSize();
	}
	
	public String getFontName() {
		return model.getFontName();
	}

	public void setFontName(String fontName) {
		model.setFontName(fontName);
		reload();
	}

	@Override
	public void setLabel(Object lb) {
		// The null-safe comparison skips reload when the label is unchanged. setFontSize, setBold
		// and setAlign reload unconditionally.
		if (!ObjectUtils.equals(model.getLabel(), lb)) {
			model.setLabel(lb);
			reload();
		}
	}

	@Override
	public void setColor(Object color) {
		if (!ObjectUtils.equals(model.getColor(), color)) {
			model.setColor(color);
			reload();
		}
	}

	@Override
	public Object getColor() {
		return model.getColor();
	}
	
	@Override
	public boolean getBold() {
		return model.isBold();
	}

	@Override
	public void setBold(boolean bold) {
		model.setBold(bold);
		reload();
	}

	@Override
	public String getAlign() {
		return model.getAlign();
	}

	@Override
	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}

	@Override
	public void release() {
	}

}
