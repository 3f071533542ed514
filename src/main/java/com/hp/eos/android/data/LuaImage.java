/*
 * LuaImage holds one image either as a decoded Bitmap in bit or as a file at path, with optional
 * BitmapFactory options that make getImage decode the file at a sampled size. The create and
 * initByPath factories record dimensions without decoding pixels where they can, and getImage
 * decodes lazily when pixels are needed. getThumbnail, getFullScreenImage and scale derive new
 * images by first picking a power-of-two inSampleSize and then resizing with a Matrix. recycle
 * frees the bitmap, so a later getImage decodes from path again. The export methods all go through
 * getImage, then compress to PNG, JPEG or Base64 or write the result to a file.
 */
package com.hp.eos.android.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * java-lua image
 * 
 */
public class LuaImage extends AbstractLuaTableCompatible {
	/**
	 * Name of the file only, taken from path by initByPath and copied into derived images.
	 */
	public String fileName;
	public String path;
	/**
	 * Decoded pixels; when null or recycled and options is null, getImage reads the whole file at
	 * path instead.
	 */
	public Bitmap bit;
	/**
	 * When non-null, getImage always re-decodes from path with these options, even if bit already
	 * holds pixels.
	 */
	public BitmapFactory.Options options;
	public long size;
	public int height;
	public int width;

	/**
	 * Set by initByPath to the name of the directory that contains the file.
	 */
	public String order;
	public String _id;

	/**
	 * Cached by getThumbnail, so the first call decides the thumbnail for the life of this object.
	 */
	public LuaImage thumbnail;

	public LuaImage() {
		super();
	}

	/**
	 * Width and height come from the bitmap; path stays null, so the path-based methods need path
	 * assigned afterwards, as scale and getFullScreenImage do.
	 */
	public static LuaImage create(Bitmap bitmap) {
		LuaImage li = new LuaImage();
		li.bit = bitmap;
		li.width = bitmap.getWidth();
		li.height = bitmap.getHeight();
		return li;
	}

	public static LuaImage create(String imagePath) {

		return initByPath(imagePath);
	}

	/**
	 * the photo local file
	 * 
	 * @return image file
	 */
	public File getImageFile() {
		return new File(path);
	}

	/**
	 * use the path init LuaImage
	 * 
	 * @param path
	 *            image path
	 * @return LuaImage
	 */
	public static LuaImage initByPath(String path) {
		LuaImage li = new LuaImage();
		li.path = path;
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Bounds-only decoding fills outWidth and outHeight without allocating pixels, so creating
		// from a path stays cheap until getImage is called.
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, option);
		li.height = option.outHeight;
		li.width = option.outWidth;
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		option.inPurgeable = true;
		option.inInputShareable = true;
		File f = new File(path);
		li.fileName = f.getName();

		// order becomes the name of the parent directory, for example the directory name of a file
		// two levels under storage.
		li.order = f.getParentFile().getName();
		return li;
	}

	@Override
	public String toString() {
		return "LuaImage [path=" + path + "]" + options;
	}

	/**
	 * get the bitmap image
	 * 
	 * @return bitmap image
	 */
	public Bitmap getImage() {
		// Three cases: options present means decode the file with those options; a live bitmap is
		// returned as is; otherwise the full file is read into bytes and decoded. A failed read is
		// printed and the current bit, possibly null, is returned.
		if (this.options != null) {

			this.options.inPurgeable = true;
			this.options.inInputShareable = true;

			try {
				InputStream is = new FileInputStream(new File(path));
				Rect r = new Rect();
				this.bit = BitmapFactory.decodeStream(is, r, options);
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this.bit != null && !this.bit.isRecycled()) {
			return this.bit;
		} else {
			try {
				InputStream is = new FileInputStream(new File(path));
				byte[] buff = IOUtils.toByteArray(is);
				this.bit = BitmapFactory.decodeByteArray(buff, 0, buff.length);
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bit;
	}

	/**
	 * clear cache
	 */
	public void recycle() {

		if (this.bit != null && !this.bit.isRecycled()) {

			this.bit.recycle();

			this.bit = null;
		}

	}

	/**
	 * thumbnail of this image, sized to a sixth of the screen width
	 * 
	 * @return LuaImage
	 */
	public LuaImage getThumbnail() {
		// Only the first call computes a thumbnail; later calls return the cached one, even after
		// the source changes.
		if (this.thumbnail != null) {
			return this.thumbnail;
		}

		if (this.bit != null && !this.bit.isRecycled()) {

			DisplayMetrics dm = RuntimeContext.getRootActivity().getResources()
					.getDisplayMetrics();
			int swidth = dm.widthPixels;
			// The chained assignment makes both sides a sixth of the screen width, so a
			// 1080-pixel-wide screen gives a 180 by 180 thumbnail.
			int sheight = swidth /= 6;
			thumbnail = LuaImage.create(ThumbnailUtils.extractThumbnail(
					this.bit, swidth, sheight));
			// The source bitmap is released once the thumbnail is extracted, so this image's next
			// getImage decodes from path.
			this.recycle();
		} else {

			// Without a decoded source, the thumbnail is built lazily: only options and dimensions
			// are set, and pixels are decoded when its getImage runs.
			this.thumbnail = new LuaImage();

			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(this.path, option);

			DisplayMetrics dm = RuntimeContext.getRootActivity().getResources()
					.getDisplayMetrics();
			int swidth = dm.widthPixels;

			swidth /= 6;

			int width_tmp = option.outWidth, height_tmp = option.outHeight;
			// Halving continues while both halves stay at least swidth; a 4000 by 3000 file with
			// swidth 180 goes through 2000, 1000, 500 and 250 and ends with scale 16.
			int scale = 1;
			// 判断循环条件
			while (width_tmp / 2 >= swidth && height_tmp / 2 >= swidth) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			this.thumbnail.options = new BitmapFactory.Options();
			// 压缩比例
			this.thumbnail.options.inSampleSize = scale;

			this.thumbnail.path = this.path;
			this.thumbnail.options.inJustDecodeBounds = true;

			// This second bounds-only decode runs with inSampleSize set, so outWidth and outHeight
			// report the sampled size, about 250 by 187 in the example above.
			BitmapFactory.decodeFile(this.path, this.thumbnail.options);

			this.thumbnail.height = this.thumbnail.options.outHeight;
			this.thumbnail.width = this.thumbnail.options.outWidth;

			this.thumbnail.options.inPurgeable = true;
			this.thumbnail.options.inInputShareable = true;
			this.thumbnail.options.inJustDecodeBounds = false;

			// RGB_565 uses two bytes per pixel against four for ARGB_8888, halving thumbnail
			// memory at the cost of alpha.
			this.thumbnail.options.inPreferredConfig = Bitmap.Config.RGB_565;

			this.thumbnail.fileName = this.fileName;

			this.thumbnail.order = this.order;

		}
		return thumbnail;
	}

	/**
	 * full screen image
	 * 
	 * @return LuaImage
	 */
	public LuaImage getFullScreenImage() {
		DisplayMetrics dm = RuntimeContext.getRootActivity().getResources()
				.getDisplayMetrics();
		int swidth = dm.widthPixels;
		int sheight = RuntimeContext.getRootActivity().getResources()
				.getDisplayMetrics().heightPixels;
		LuaImage l = new LuaImage();
		l._id = this._id;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(this.path, option);

		int width_tmp = option.outWidth, height_tmp = option.outHeight;
		int scale = 1;
		// The threshold is twice the smaller screen side; on a 1080 by 1920 screen it is 2160, so
		// narrower files are decoded whole and then resized.
		int minparam = Math.min(swidth, sheight) * 2;
		if (width_tmp < minparam) {
			// getImage decodes this image with its own settings, and recycle afterwards frees that
			// bitmap because the resized copy is returned.
			Bitmap bm = scaleImgFull(getImage(), swidth, sheight);
			l = LuaImage.create(bm);
			l.bit = bm;
			recycle();
		} else {
			// 判断循环条件
			while (width_tmp >= minparam && height_tmp >= minparam) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			// A 4000 by 3000 file against 2160 halves once to 2000 by 1500, giving inSampleSize 2.
			option.inSampleSize = scale;
			BitmapFactory.decodeFile(this.path, option);
			l.options = option;
			// inJustDecodeBounds must be false before l.getImage runs, otherwise the decode
			// returns no pixels.
			option.inJustDecodeBounds = false;

			l.path = this.path;

			// These dimensions come from the bounds decode at the sampled size, not from the
			// file's full size.
			l.height = option.outHeight;
			l.width = option.outWidth;

			l.fileName = this.fileName;
			LuaImage news = LuaImage.create(scaleImgFull(l.getImage(), swidth,
					sheight));

			news.path = this.path;
			// The sampled intermediate is freed; only the resized bitmap survives, in news, which
			// keeps the original path.
			l.recycle();
			l = news;
		}

		return l;
	}

	/**
	 * Image pattern adjustment
	 * 
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @return bitmap
	 */
	protected Bitmap scaleImgFull(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// The larger ratio lets the image cover both screen sides while keeping its aspect, so one
		// side may overflow: 2000 by 1500 onto 1080 by 1920 scales by 1.28 to 2560 by 1920.
		float scale = Math.max(scaleWidth, scaleHeight);
		matrix.postScale(scale, scale);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * @return this image, with the decode options cleared
	 */
	public LuaImage getFullResolutionImage() {
		// Without options, getImage decodes the file at full resolution and not the sampled size.
		// A sampled bitmap already decoded is dropped, and the size becomes the file's.
		if (this.options != null) {
			this.bit = null;
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(this.path, bounds);
			this.width = bounds.outWidth;
			this.height = bounds.outHeight;
		}
		this.options = null;
		return this;
	}

	/**
	 * @return base64 string
	 */
	public String getBase64String() {
		Bitmap bit = this.getImage();
		if (bit == null) {
			return null;
		}
		String result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		// 图片>350KB时，在控制台输出警告信息
		if ((baos.toByteArray().length / 1024) > 350) {
			System.err.println(String.format(Locale.getDefault(),
					"using bitmap encodeBase64, bitmap size >350k"));
		}
		try {
			result = new String(Base64.encodeBase64(baos.toByteArray()));
			baos.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @param limit
	 *            image limit
	 * @return base64 string
	 */
	public String getBase64String(int limit) {
		Bitmap bit = this.getImage();
		if (bit == null) {
			return null;
		}
		String result = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		// 图片>limitKB时，在控制台输出警告信息
		if ((baos.toByteArray().length / 1024) > limit) {
			System.err.println(String.format(Locale.getDefault(),
					"using bitmap encodeBase64, bitmap size >" + limit + "k"));
		}
		try {
			result = new String(Base64.encodeBase64(baos.toByteArray()));
			baos.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public byte[] getPNGData() {
		Bitmap bit = this.getImage();
		if (bit == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();

	}

	public byte[] getJPEGData(float compress) {
		Bitmap bit = this.getImage();
		if (bit == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// compress is a fraction scaled by 100 and truncated to the JPEG quality, so 0.5 gives
		// quality 50.
		bit.compress(Bitmap.CompressFormat.JPEG, (int) (100 * compress), baos);
		return baos.toByteArray();

	}

	public LuaData _LUA_getJPEGData(float compress) {

		return new LuaData(this.getJPEGData(compress));

	}

	public LuaData _LUA_getPNGData() {
		return new LuaData(this.getPNGData());
	}

	public PackedArray getSize() {
		// Reports the stored fields, which for a sampled image are the sampled dimensions rather
		// than the file's.
		return new PackedArray(width, height);
	}

	public LuaImage scale(int swidth, int sheight) {
		LuaImage l = new LuaImage();
		l._id = this._id;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(this.path, option);

		int width_tmp = option.outWidth, height_tmp = option.outHeight;
		int scale = 1;
		// The threshold is 1.2 times the smaller target side; for a 200 by 100 target it is 120,
		// and a 1000 by 800 file halves to 125 by 100 with scale 8.
		int minparam = (int) (1.2 * Math.min(swidth, sheight));
		if (width_tmp < minparam) {
			Bitmap bm = scaleImg(getImage(), swidth, sheight);
			l = LuaImage.create(bm);
			l.bit = bm;
			// The original-size decode is released because only the stretched copy is returned.
			recycle();
		} else {
			// 判断循环条件
			while (width_tmp >= minparam && height_tmp >= minparam) {
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			option.inSampleSize = scale;
			BitmapFactory.decodeFile(this.path, option);
			l.options = option;
			option.inJustDecodeBounds = false;

			l.path = this.path;

			l.height = option.outHeight;
			l.width = option.outWidth;

			l.fileName = this.fileName;
			LuaImage news = LuaImage.create(scaleImg(l.getImage(), swidth,
					sheight));
			// The resized image has no path of its own, so the source path is copied to keep save
			// and the other path-based methods working.
			news.path = this.path;
			l.recycle();
			l = news;
		}

		return l;
	}

	protected Bitmap scaleImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Width and height scale independently, so the result is exactly the requested size and
		// the aspect ratio can change.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * @param m
	 *            crop image with an image
	 * @return masked image, or null if either bitmap is missing
	 */
	public LuaImage mask(LuaImage m) {
		LuaImage l = null;
		Bitmap original = this.getImage();
		if (original != null) {
			Bitmap mask = m.getImage();
			if (mask != null) {

				Bitmap result = Bitmap.createBitmap(mask.getWidth(),
						mask.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(result);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// DST_IN keeps the already drawn original only where the mask has alpha, scaling
				// its alpha by the mask's; anything beyond the mask bounds is clipped.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				canvas.drawBitmap(original, 0, 0, null);
				canvas.drawBitmap(mask, 0, 0, paint);
				paint.setXfermode(null);
				// The masked image has no path, so it exists only as a bitmap.
				l = new LuaImage();
				l.bit = result;
				l.width = mask.getWidth();
				l.height = mask.getHeight();
			}
		}
		return l;

	}

	/**
	 * crop
	 * 
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @return LuaImage
	 */
	public LuaImage crop(int x, int y, int width, int height) {
		LuaImage ret = new LuaImage();
		// src
		Bitmap bitmap = this.getImage();
		// 判断是否越界
		if (bitmap != null && bitmap.getWidth() >= x + width
				&& bitmap.getHeight() >= y + height) {
			Bitmap croppedBmp = Bitmap.createBitmap(bitmap, x, y, width,
					height);
			ret = LuaImage.create(croppedBmp);
			// On success this image's bitmap is released, and a later use decodes it from path
			// again; not when the crop is the whole image, whose bitmap the result then holds.
			if (croppedBmp != bitmap) {
				this.recycle();
			}
		} else {
			// An undecodable image or a region past the right or bottom edge returns this same
			// object, not a copy.
			return this;
		}
		return ret;
	}

	/**
	 * Save data to the local
	 * 
	 * @param path
	 * @param imageformat
	 * @return whether the image was saved
	 */
	public boolean save(String path, String imageformat) {
		// With no bitmap and no options the file is copied byte for byte, keeping its own encoding
		// whatever extension the destination has.
		if (this.bit == null && this.options == null) {
			File file = new File(this.path);
			if (file == null || !file.exists()) {
				return false;
			}
			try {
				FileUtils.copyFile(file, new File(path));
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			if (path == null) {
				return false;
			}
			try {
				// A destination ending in .png, in any case, is encoded as PNG; every other name
				// gets JPEG at quality 90.
				if (path.toLowerCase(Locale.getDefault()).endsWith(".png")) {

					FileUtils.writeByteArrayToFile(new File(path),
							this.getPNGData());
				} else {
					FileUtils.writeByteArrayToFile(new File(path),
							this.getJPEGData(0.9F));
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * image path on local
	 * 
	 * @return image path
	 */
	public String _LUA_getPath() {
		return path;
	}

	/**
	 * image path on local
	 * 
	 * @return imge path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return image height
	 */
	public int getHeight() {
		return height;
	}

	/**
	 * @return image width
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * @return image name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Save data to the local
	 * 
	 * @param path
	 *            destination file
	 * @return the written path, or null on failure
	 */
	public String writeToFile(String path) {
		if (path == null) {
			return null;
		}
		try {
			// Unlike save, this always re-encodes through getImage, even when the source file
			// could be copied directly.
			if (path.toLowerCase(Locale.getDefault()).endsWith(".png")) {

				FileUtils.writeByteArrayToFile(new File(path),
						this.getPNGData());
			} else {
				FileUtils.writeByteArrayToFile(new File(path),
						this.getJPEGData(0.9F));

			}

			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * save into photo library<br>
	 * camera roll
	 * 
	 * @return saved file path, or null on failure
	 */
	public String saveIntoPhotoLibrary() {
		File dcimFolder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		if (this.bit == null && this.options == null) {
			File file = new File(this.path);
			if (file == null || !file.exists()) {
				return null;
			}
			try {
				// The copy keeps the source file's name inside DCIM, so an existing file of that
				// name there is overwritten.
				File temp = new File(dcimFolder.getAbsoluteFile() + "/"
						+ file.getName());
				FileUtils.copyFile(file, temp);
				return temp.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			try {

				// createTempFile picks a unique name in DCIM, so repeated saves never replace one
				// another, and the image is always written as PNG.
				File temp = File.createTempFile("hydra", ".png", dcimFolder);
				FileUtils.writeByteArrayToFile(temp, this.getPNGData());
				return temp.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

	}

}
