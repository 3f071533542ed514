/*
 * Builds a single-line text input for a scripted page, with a delete button beside it, and keeps
 * it in step with a TextFieldModel. onCreateView builds the container, the EditText and the button
 * from the model's current values. Later setters write to the model and call reload, and onReload
 * then pushes only the fields that differ from stableModel onto the views. User edits go the other
 * way: the text watcher writes the typed text back into the model and runs the onchange callback.
 * Focus, done-key, focus and blur callbacks are LuaFunction objects stored in the model.
 */
package com.hp.eos.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.TextFieldModel;
import com.hp.eos.android.model.TextFieldModel.KeyboardType;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.LUA_DeviceInfoService;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.StateButton;
import com.hp.eos.luajava.LuaFunction;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ObjectUtils;

@TargetApi(11)
public class TextFieldWidget extends AbstractUIWidget<TextFieldModel> implements
		TextFieldWidgetDelegate {

	/**
	 * The inner input. It is created in onCreateView, so every method that touches it needs the
	 * view to have been built first.
	 */
	private EditText editText;
	/**
	 * The view handed out by innerView. It holds the input and the delete button side by side.
	 */
	private RelativeLayout container;
	/**
	 * Clears the input when tapped. It is shown only while the input has focus and holds text.
	 */
	private StateButton del;
	/**
	 * The decoded delete icon. onDestroy recycles it.
	 */
	private Bitmap del_img;

	@Override
	public View innerView() {
		return container;
	}

	public TextFieldWidget(TextFieldModel textfieldWidgetModel,
			PageSandbox pageSandbox) {
		super(textfieldWidgetModel, pageSandbox);
	}

	@UIThread
	public void _LUA_setReturnType(String type) {
		model.setReturnType(type);
		if ("search".equals(type)) {
			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
	}

	@UIThread
	public void _LUA_setOnDoneClick(Object doneFun) {
		model.setOnDoneClick(doneFun);
		applyDoneClick(doneFun);
	}

	/**
	 * Re-applies the search IME action from the model. It attaches an Enter-key listener only when
	 * the callback is a LuaFunction and the container exists; any other callback type is ignored.
	 */
	public void applyDoneClick(final Object onDoneClick) {
		if ("search".equals(model.getReturnType())) {
			editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		}
		if (onDoneClick != null && innerView() != null) {
			if (onDoneClick instanceof LuaFunction) {
				editText.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						// The callback fires only on ACTION_UP, so it runs once per press, and
						// returning false lets the key through to the default handling.
						if (KeyEvent.KEYCODE_ENTER == keyCode)
							if (event.getAction() == KeyEvent.ACTION_UP) {
								final LuaFunction fun = (LuaFunction) onDoneClick;
								fun.executeWithoutReturnValue();
							}
						return false;
					}

				});
			}
		}
	}

	@Override
	protected void onReload() {
		// A non-editable field drops its key listener, so typing is blocked. Only editable fields
		// get the done-key handler.
		if (!model.getEditable()) {
			editText.setKeyListener(null);
		} else {
			applyDoneClick(model.getOnDoneClick());
		}
		// Padding is recomputed when any one of the four sides differs from stableModel.
		boolean needReloadPadding = false;
		if (stableModel.paddingTop != model.paddingTop) {
			needReloadPadding = true;
		}
		if (stableModel.paddingBottom != model.paddingBottom) {
			needReloadPadding = true;
		}
		if (stableModel.paddingLeft != model.paddingLeft) {
			needReloadPadding = true;
		}
		if (stableModel.paddingRight != model.paddingRight) {
			needReloadPadding = true;
		}
		if (needReloadPadding) {
			reloadPadding();
		}
		// Each block below runs only when a model field differs from its stableModel copy by
		// reference. It then copies the field across, so the next reload skips it unless the field
		// changes again.
		if (stableModel.align != model.align
				|| stableModel.verticalAlign != model.verticalAlign) {
			stableModel.align = model.align;
			stableModel.verticalAlign = model.verticalAlign;
			editText.setGravity(calcGravity(model.getAlign(),
					model.getVerticalAlign()));
		}

		if (stableModel.color != model.color
				) {
			stableModel.color = model.color;
			if (model.getColor() != null) {
				editText.setTextColor(ColorUtils.getColorFromObject(
						model.getColor(), 1f, Color.BLACK));
			} else {
				editText.setTextColor(Color.BLACK);
			}
		}
		if (stableModel.text != model.text) {
			stableModel.text = model.text;
			// String.valueOf lets the model hold any object as text; for example, an Integer 42
			// shows as "42".
			if (model.getText() != null) {
				editText.setText(String.valueOf(model.text));
			} else {
				editText.setText("");
			}
			Editable ea = editText.getText();
			// The cursor is moved to the end only when the new text is longer than one character.
			if (ea.length() > 1) {
				editText.setSelection(ea.length());
			}
		}

		if (stableModel.password != model.password
				|| stableModel.keyboard != model.keyboard) {
			stableModel.password = model.password;
			stableModel.keyboard = model.keyboard;
			// Password and keyboard are checked together because getInputType derives one value
			// from both.
			editText.setInputType(getInputType());
		}
		if (stableModel.placeholder != model.placeholder) {
			stableModel.placeholder = model.placeholder;
			editText.setHint(model.getPlaceholder());
		}
		if (stableModel.fontName != model.fontName) {
			stableModel.fontName = model.fontName;
			if (model.getFontName() != null) {
				Typeface typeface = Typeface.create(
						getFontNameType(model.getFontName()), Typeface.NORMAL);
				editText.setTypeface(typeface);
			} else {
				editText.setTypeface(null);
			}

		}
		if (stableModel.fontSize != model.fontSize) {
			stableModel.fontSize = model.fontSize;
			// The font size is scaled by a constant factor and set in raw pixels. For example, a
			// calcFontSize result of 22 becomes about 20 px.
			editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					calcFontSize(model.getFontSize()) * 0.90909094f);
		}
	}

	/** Return the Typeface object */
	private static Typeface getFontNameType(String fontName) {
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
			if (typeface == null) {
				typeface = Typeface.DEFAULT;
			}
		}
		return typeface;
	}

	@Override
	public void setAlign(String align) {
		model.setAlign(align);
		reload();
	}

	/**
	 * Combines the two axes into one Gravity value. For example, align "center" with a null
	 * vertical align gives CENTER_HORIZONTAL | CENTER_VERTICAL.
	 */
	protected int calcGravity(String align, String verticalAlign) {
		return calcHorzentalGravity(align) | calcVerticalGravity(verticalAlign);
	}

	protected int calcHorzentalGravity(String align) {
		// A null or unrecognised align stays LEFT.
		int gravity = Gravity.LEFT;
		if (align != null) {
			if (align.equals("left")) {
				gravity = Gravity.LEFT;
			} else if (align.equals("center")) {
				gravity = Gravity.CENTER_HORIZONTAL;
			} else if (align.equals("right")) {
				gravity = Gravity.RIGHT;
			}
		}
		return gravity;
	}

	protected int calcVerticalGravity(String align) {
		// A null or unrecognised vertical align stays centred.
		int gravity = Gravity.CENTER_VERTICAL;
		if (align != null) {
			if (align.equals("top")) {
				gravity = Gravity.TOP;
			} else if (align.equals("middle")) {
				gravity = Gravity.CENTER_VERTICAL;
			} else if (align.equals("bottom")) {
				gravity = Gravity.BOTTOM;
			}
		}
		return gravity;
	}

	@Override
	public void setVerticalAlign(String verticalAlign) {
		model.setVerticalAlign(verticalAlign);
		reload();
	}

	@Override
	public String getAlign() {
		return model.getAlign();
	}

	/**
	 * Password takes priority over the keyboard type. For example, password true with the number
	 * keyboard still gives TEXT | PASSWORD. A keyboard type not listed here gives plain
	 * TYPE_CLASS_TEXT.
	 */
	private int getInputType() {
		return model.isPassword() ? InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD
				: model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeNumber ? InputType.TYPE_CLASS_NUMBER
						: model.getKeyboard() == TextFieldModel.KeyboardType.KeyboardTypeDecimal ? InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_DECIMAL
								: model.getKeyboard() == KeyboardType.KeyboardTypeEmailAddress ? InputType.TYPE_CLASS_TEXT
										| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
										: model.getKeyboard() == KeyboardType.KeyboardTypePhone ? InputType.TYPE_CLASS_PHONE
												: model.getKeyboard() == KeyboardType.KeyboardTypeUrl ? InputType.TYPE_CLASS_TEXT
														| InputType.TYPE_TEXT_VARIATION_URI
														: InputType.TYPE_CLASS_TEXT;
	}


	@SuppressLint("NewApi")
	@Override
	protected void onCreateView(Context context) {
		container = new RelativeLayout(context);
		del = new StateButton(context);
		// This id is the anchor for the input's LEFT_OF rule below, so the input sits to the left
		// of the button.
		del.setId(80080);
		InputStream in = this.getClass().getResourceAsStream("button_del.png");
		del_img = BitmapFactory.decodeStream(in);
		IOUtils.closeQuietly(in);
		BitmapDrawable bgDrawable = new BitmapDrawable(del_img);
		// The third drawable is the icon with a semi-transparent dark layer on top.
		del.setBackgroundDrawable(bgDrawable, bgDrawable,
				new LayerDrawable(new Drawable[] { bgDrawable,
						new ColorDrawable(Color.argb(100, 5, 5, 5)) }));
		del.setVisibility(View.GONE);
		del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});
		editText = new EditText(context);
		editText.setFocusable(true);
		editText.setIncludeFontPadding(false);
		editText.setBackgroundDrawable(null);
		reloadPadding();
		// setSingleLine is called before setInputType, which then sets the input class from the
		// model.
		editText.setSingleLine();
		editText.setHint(model.getPlaceholder());
		if (!model.getEditable()) {
			editText.setKeyListener(null);
		} else {
			applyDoneClick(model.getOnDoneClick());
		}
		editText.setInputType(getInputType());
		if (model.getText() != null) {
			editText.setText(String.valueOf(model.getText()));
		}
		if (model.getFontName() != null) {
			TextPaint tp = editText.getPaint();
			Typeface typeface = Typeface.create(
					getFontNameType(model.getFontName()), Typeface.NORMAL);
			tp.setTypeface(typeface);
		}

		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, calcFontSize(model
				.getFontSize()) * 0.90909094f);
		editText.addTextChangedListener(new TextWatcher() {

			private CharSequence temp;

			private int selectionEnd;

			private int selectionStart;

			// The model gets a String copy when the buffer is a SpannableStringBuilder. Otherwise
			// it gets the Editable itself.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (editText.getText() instanceof SpannableStringBuilder) {
					model.setText(editText.getText().toString());
				} else {
					model.setText(editText.getText());
				}

				if (editText.getText().toString().length() > 0) {
					if (editText.hasFocus()) {// 如果当前输入框获得焦点则显示删除按钮
						del.setVisibility(View.VISIBLE);
					}
				} else {
					del.setVisibility(View.GONE);
				}
				if (model.onchange != null) {
					// The onchange callback runs after every text change, including changes made
					// by setText, reload and the delete button.
					OSUtils.executeDirect(model.onchange, pageSandbox,
							TextFieldWidget.this);
				}

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				temp = s;
			}

			// The limit applies only when maxLength is positive. When the recorded text is longer
			// than the limit, it removes the range from one before the selection start to the
			// selection end and re-sets the text.
			public void afterTextChanged(Editable s) {
				if (model.getMaxLength() > 0) {
					selectionStart = editText.getSelectionStart();
					selectionEnd = editText.getSelectionEnd();
					if (temp.length() > model.getMaxLength()) {
						// 达到长度限制
						if (selectionStart - 1 >= 0) {
							s.delete(selectionStart - 1, selectionEnd);
							int tempSelection = selectionEnd;
							editText.setText(s);
							editText.setSelection(tempSelection);
						}
					}
				}
			}
		});
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the delete button only for non-empty text, shows the cursor
				// and then runs onfocus. Losing focus hides both and runs onblur.
				if (hasFocus) {// 如果当前输入框获得焦点则显示删除按钮
					if (editText.getText().toString().length() > 0) {
						del.setVisibility(View.VISIBLE);
					} else {
						del.setVisibility(View.GONE);
					}
					editText.setCursorVisible(true);
					Object onfocus= model.getOnfocus();
					if (onfocus != null && onfocus instanceof LuaFunction) {
						LuaFunction function = (LuaFunction)onfocus;
						function.executeWithoutReturnValue();
					}
				} else {
					del.setVisibility(View.GONE);
					editText.setCursorVisible(false);
					Object onblur= model.getOnblur();
					if (onblur != null && onblur instanceof LuaFunction) {
						LuaFunction function = (LuaFunction)onblur;
						function.executeWithoutReturnValue();
					}
				}
			}

		});
		// The input fills the container but is limited on the right by the delete button, which is
		// pinned to the right edge with a 3 dp margin.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.LEFT_OF, 80080);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(editText, lp);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, 0, OSUtils.dip2pix(3f), 0);
		lp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp1.addRule(RelativeLayout.CENTER_VERTICAL);
		container.addView(del, lp1);

		// Gravity is applied at creation only when align is set. Otherwise the EditText keeps its
		// default gravity.
		if (model.getAlign() != null) {
			editText.setGravity(calcGravity(model.getAlign(),
					model.getVerticalAlign()));
		}
		if (model.getColor() != null) {
			editText.setTextColor(ColorUtils.getColorFromObject(
					model.getColor(), 1f, Color.BLACK));
		} else {
			editText.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void setColor(Object color) {
		// ObjectUtils.equals handles null on either side, so reload runs only on a real change.
		if (!(ObjectUtils.equals(model.getColor(), color))) {
			model.setColor(color);
			reload();
		}

	}

	@Override
	public Object getColor() {
		return model.getColor();
	}

	@Override
	@SuppressLint("NewApi")
	protected void applyViewFrame(View view, ERect rect) {
		super.applyViewFrame(view, rect);
	}

	@Override
	public void applyFrame(View view, ERect rect) {
		// Places the container using the rect's size and position.
		EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(rect.width,
				rect.height, rect.x, rect.y);
		// Sizes the delete button as a square matching the current text size in pixels. For
		// example, a 30 px text size gives a 30 x 30 button.
		int fontSize = (int) editText.getTextSize();
		ViewGroup.LayoutParams lp2 = del.getLayoutParams();
		lp2.width = fontSize;
		lp2.height = fontSize;
		// Any translation left on the view is reset, so the new layout params alone decide its
		// position.
		if (Build.VERSION.SDK_INT > 11) {
			if (view.getTranslationY() != 0)
				view.setTranslationY(0);
			if (view.getTranslationX() != 0)
				view.setTranslationX(0);
		}
		view.setLayoutParams(lp);
		this.rect = rect;
	}

	/**
	 * Does nothing until currentRect is known. Top and bottom are resolved against the reference
	 * height and left and right against the reference width, each defaulting to 0, then converted
	 * to actual pixels.
	 */
	private void reloadPadding() {
		ScreenScale scale = pageSandbox.getAppSandbox().scale;
		if (currentRect != null) {
			ESize refSize = scale.getRefSize(currentRect.getSize());
			int paddingTop = scale.getActualLength(model.paddingTop.getValue(
					refSize.height, 0f));
			int paddingRight = scale.getActualLength(model.paddingRight
					.getValue(refSize.width, 0f));
			int paddingBottom = scale.getActualLength(model.paddingBottom
					.getValue(refSize.height, 0f));
			int paddingLeft = scale.getActualLength(model.paddingLeft.getValue(
					refSize.width, 0f));
			editText.setPadding(paddingLeft, paddingTop, paddingRight,
					paddingBottom);
		}
	}

	@Override
	public Object getText() {
		return model.getText();
	}

	@Override
	@UIThread
	public void setText(Object text) {
		model.setText(text);
		reload();
	}

	@Override
	public void setFocus() {
		// The soft keyboard is requested only if the input actually took focus.
		if (editText.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) editText.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
		}
	}

	@Override
	public void clearFocus() {
		InputMethodManager imm = (InputMethodManager) editText.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active. The window is then set to
		// keep it hidden.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			RuntimeContext.getRootActivity().getWindow()
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		editText.clearFocus();
	}

	@Override
	public void release() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaches the background before the bitmap is recycled, so the button does not keep
		// drawing the recycled bitmap.
		del.setBackgroundDrawable(null);
		if (del_img != null && !del_img.isRecycled()) {
			del_img.recycle();
		}
	}

	@Override
	public void setPassword(boolean password) {
		model.setPassword(password);
		reload();
	}

	@Override
	public boolean getPassword() {
		return model.isPassword();
	}

	@Override
	public void setKeyboard(Object keyboard) {
		// keyboard must be non-null because toString is called on it. An unrecognised string
		// becomes the phone keyboard.
		TextFieldModel.KeyboardType k = parseKeyboard(keyboard.toString());
		model.setKeyboard(k);
		reload();
	}

	@Override
	public KeyboardType getKeyboard() {
		return model.getKeyboard();
	}

	@Override
	public void setMaxLength(Object maxLength) {
		// Accepts an Integer or anything whose toString parses as an int; a non-numeric value
		// throws NumberFormatException. Null is ignored. There is no reload, because the limit is
		// read in afterTextChanged on the next edit.
		if (maxLength != null) {
			int intValue;
			if (maxLength instanceof Integer) {
				intValue = ((Integer) maxLength).intValue();
			} else {
				intValue = Integer.parseInt(maxLength.toString());
			}
			model.setMaxLength(intValue);
		}
	}

	@Override
	public int getMaxLength() {
		return model.getMaxLength();
	}

	@Override
	public String getPlaceholder() {
		return model.getPlaceholder();
	}

	@Override
	public void setPlaceholder(String placeholder) {
		// A null placeholder is stored as an empty string.
		String s = placeholder == null ? "" : placeholder;
		model.setPlaceholder(s);
		reload();
	}

	@Override
	public float getFontSize() {
		return model.getFontSize();
	}

	@Override
	public void setFontSize(float fontSize) {
		model.setFontSize(fontSize);
		reload();
	}

	/**
	 * Matching is exact and case-sensitive. Null and unknown values both return KeyboardTypePhone.
	 */
	private KeyboardType parseKeyboard(String keyboardType) {
		if (keyboardType != null) {
			if (keyboardType.equals("number")) {
				return KeyboardType.KeyboardTypeNumber;
			} else if (keyboardType.equals("emailaddress")) {
				return KeyboardType.KeyboardTypeEmailAddress;
			} else if (keyboardType.equals("phone")) {
				return KeyboardType.KeyboardTypePhone;
			} else if (keyboardType.equals("url")) {
				return KeyboardType.KeyboardTypeUrl;
			} else if (keyboardType.equals("decimal")) {
				return KeyboardType.KeyboardTypeDecimal;
			}
		}
		return KeyboardType.KeyboardTypePhone;
	}

	@Override
	public String getVerticalAlign() {
		return model.getVerticalAlign();
	}

	@Override
	public void onRemove() {
		super.onRemove();
		// Clearing focus on removal hides the soft keyboard if it is showing.
		clearFocus();
	}

}
