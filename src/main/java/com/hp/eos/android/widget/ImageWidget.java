/*
 * Shows a model's image in an ImageView, mapping the scale name to a ScaleType and the src to a
 * bitmap. onReload compares each field by reference with stableModel, the copy that was last
 * applied, and reapplies only what changed.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.image.BitmapLoadListener;
import com.hp.eos.android.model.ImageModel;
import com.hp.eos.android.sandbox.PageSandbox;

/**
 * An image built from an ImageModel: its src is a path or URI of the app (loaded in the
 * background), a LuaImage or a Bitmap; its scale is fill (the default), aspectfit, aspectfill or
 * center.
 */
public class ImageWidget extends AbstractUIWidget<ImageModel> {

	private ImageView image;

	public ImageWidget(ImageModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}

	@Override
	public View innerView() {
		return image;
	}

	@Override
	protected void onCreateView(Context context) {
		image = new ImageView(context);
		applyScale();
		applySrc();
	}

	private void applyScale() {
		if ("aspectfit".equals(model.scale)) {
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else if ("aspectfill".equals(model.scale)) {
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else if ("center".equals(model.scale)) {
			image.setScaleType(ImageView.ScaleType.CENTER);
		} else {
			// Any other value, null included, stretches the image to fill the view.
			image.setScaleType(ImageView.ScaleType.FIT_XY);
		}
	}

	private void applySrc() {
		// Captured in a final local so the load callbacks can compare it with model.src when they
		// run.
		final Object src = model.src;
		if (src instanceof Bitmap) {
			image.setImageBitmap((Bitmap) src);
		} else if (src instanceof LuaImage) {
			image.setImageBitmap(((LuaImage) src).getImage());
		} else if (src instanceof String && pageSandbox.getAppSandbox() != null) {
			pageSandbox.getAppSandbox().loadImage((String) src, new BitmapLoadListener() {
				@Override
				public void onSucceed(Bitmap bitmap) {
					// a later src wins over a slower earlier load
					if (src == model.src && image != null) {
						image.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onFailed() {
					if (src == model.src && image != null) {
						image.setImageDrawable(null);
					}
				}
			});
		} else {
			image.setImageDrawable(null);
		}
	}

	@Override
	protected void onReload() {
		// This is a reference comparison, so equal strings that are different objects still count
		// as a change.
		if (stableModel.scale != model.scale) {
			stableModel.scale = model.scale;
			applyScale();
		}
		if (stableModel.src != model.src) {
			stableModel.src = model.src;
			applySrc();
		}
	}

	public Object getSrc() {
		return model.src;
	}

	public void setSrc(Object src) {
		model.src = src;
		reload();
	}
}
