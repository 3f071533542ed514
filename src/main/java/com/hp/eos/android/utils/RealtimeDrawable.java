/*
 * Draws a bitmap that is either held directly or decoded on demand from a file, and keeps decoded
 * bitmaps in one static LRU cache shared by all instances. Source, size, paint, gravity and tile
 * modes live in a RealtimeState that getConstantState hands out, so drawables made by newDrawable
 * share them, while the destination rectangle and its recompute flag stay per instance. draw calls
 * getBitmap on every call, so a recycled bitmap is decoded again from its file when one is known.
 * Bounds, gravity and tile-mode changes only set flags, and the next draw acts on them.
 */
package com.hp.eos.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.hp.eos.android.cache.BitmapLruCache;
import com.hp.eos.android.cache.FileCache;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class RealtimeDrawable extends Drawable
{

    /**
     * Filtering smooths the bitmap when it is scaled into the destination rectangle; dithering is
     * on until setDither changes it.
     */
    private static final int DEFAULT_PAINT_FLAGS = (Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Shared decode options for files read without options of their own; purgeable and
     * input-shareable let the decoder drop pixel memory under pressure and decode it again from
     * the kept input.
     */
    public static final BitmapFactory.Options options = new BitmapFactory.Options();
    static
    {
        options.inPurgeable = true;
        options.inInputShareable = true;
    }

    /**
     * Static, so every instance uses one cache, whose size is read once when the class loads.
     */
    private static final BitmapLruCache bitmapCache = new BitmapLruCache(RuntimeContext.getBitmapCacheSize());

    /**
     * Holds everything newDrawable passes on by reference. Every constructor starts with a fresh
     * paint, gravity FILL, no tiling and the default density.
     */
    private class RealtimeState extends ConstantState
    {
        private final File filePath;
        private final Bitmap bitmap;
        public final BitmapFactory.Options opt;
        public final int width;
        public final int height;

        int mChangingConfigurations;
        Paint mPaint;
        int mGravity;
        Shader.TileMode mTileModeX;
        Shader.TileMode mTileModeY;
        boolean mRebuildShader;
        int mTargetDensity;

        private RealtimeState(Bitmap bitmap)
        {
            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mGravity = Gravity.FILL;
            mTileModeX = null;
            mTileModeY = null;
            mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

            this.opt = null;
            this.filePath = null;
            this.bitmap = bitmap;
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }

        /**
         * The purgeable flags are set on the image's own options object, which this state now
         * shares, so the caller's LuaImage sees them too.
         */
        private RealtimeState(LuaImage image)
        {

            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mGravity = Gravity.FILL;
            mTileModeX = null;
            mTileModeY = null;
            mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

            this.bitmap = image.bit;
            if (image.path != null)
            {
                this.filePath = new File(image.path);
            }
            else
            {
                this.filePath = null;
            }
            this.opt = image.options;
            this.width = image.width;
            this.height = image.height;

            if(opt != null)
            {
                opt.inPurgeable = true;
                opt.inInputShareable = true;
            }
        }

        /**
         * No pixels are loaded until getBitmap; if the file cannot be decoded, BitmapFactory
         * leaves width and height at -1.
         */
        private RealtimeState(File file)
        {
            mPaint = new Paint(DEFAULT_PAINT_FLAGS);
            mGravity = Gravity.FILL;
            mTileModeX = null;
            mTileModeY = null;
            mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;

            this.filePath = file;
            this.bitmap = null;
            this.opt = null;
            // only read the image size here
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath.getAbsolutePath(), bounds);
            this.width = bounds.outWidth;
            this.height = bounds.outHeight;
        }

        @Override
        public Drawable newDrawable()
        {
            return new RealtimeDrawable(this);
        }

        @Override
        public int getChangingConfigurations()
        {
            return mChangingConfigurations;
        }

    }
    
    /**
     * Where draw places the bitmap; reused between draws until a flag asks for a recompute.
     */
    private Rect mDstRect = new Rect();
    /**
     * Set by bounds and gravity changes and cleared by draw after mDstRect is recomputed; it is
     * per instance, so a gravity change made through one drawable does not mark others sharing the
     * state.
     */
    private boolean mApplyGravity;
    
    private final RealtimeState mState;
    /**
     * Expected on-screen size, read only by draw; both stay 0 until the setters are called.
     */
    private int destHeight;
    private int destWidth;
    
    public RealtimeDrawable(Bitmap bitmap)
    {
        mState = new RealtimeState(bitmap);
    }

    public RealtimeDrawable(LuaImage image)
    {
        mState = new RealtimeState(image);
    }

    private RealtimeDrawable(RealtimeState state)
    {
        mState = state;
    }

    public RealtimeDrawable(File filePath)
    {
        mState = new RealtimeState(filePath);
    }

    /**
     * Resolves the bitmap in four cases: a live held bitmap is returned as is; with no file, null;
     * without options, the file is read through FileCache and decoded with the shared options;
     * with options, it is decoded straight from the file with them. Decoded bitmaps are cached
     * along with the file's last-modified time.
     */
    public Bitmap getBitmap()
    {
        if(mState.bitmap != null && !mState.bitmap.isRecycled())
        {
            return mState.bitmap;
        }
        else if(mState.filePath == null)
        {
            // a recycled bitmap with no file to decode again
            return null;
        }
        else if(mState.opt == null)
        {
            Bitmap bitmap = bitmapCache.get(mState.filePath.getAbsolutePath(), mState.filePath.lastModified());
            if(bitmap == null || bitmap.isRecycled())
            {
                InputStream in = null;
                try
                {
                    in = FileCache.readFileStream(mState.filePath);
                    // A null stream from FileCache returns null without touching the cache.
                    if(in == null)
                    {
                        return null;
                    }
                    byte[] buff = IOUtils.toByteArray(in);
                    bitmap = BitmapFactory.decodeByteArray(buff, 0, buff.length, options);
                    
                    bitmapCache.put(mState.filePath.getAbsolutePath(), bitmap, mState.filePath.lastModified());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                    bitmapCache.evictAll();
                    System.gc();
                }
                finally
                {
                    IOUtils.closeQuietly(in);
                }
            }
            return bitmap;
        }
        else
        {
            // The key appends the state width to the path, e.g. "/sdcard/a.png" and 120 give
            // "/sdcard/a.png120", so the same file decoded at different sizes gets separate
            // entries.
            Bitmap bitmap = bitmapCache.get(new StringBuilder(mState.filePath.getAbsolutePath()).append(mState.width).toString(), mState.filePath.lastModified());
            if(bitmap == null || bitmap.isRecycled())
            {

                try
                {
                    bitmap = BitmapFactory.decodeFile(mState.filePath.getAbsolutePath(), mState.opt);
                    bitmapCache.put(new StringBuilder(mState.filePath.getAbsolutePath()).append(mState.width).toString(), bitmap, mState.filePath.lastModified());
                }
                catch(OutOfMemoryError e)
                {
                    e.printStackTrace();
                    bitmapCache.evictAll();
                    System.gc();
                    bitmap = BitmapFactory.decodeFile(mState.filePath.getAbsolutePath(), mState.opt);
                    bitmapCache.put(new StringBuilder(mState.filePath.getAbsolutePath()).append(mState.width).toString(), bitmap, mState.filePath.lastModified());
                }
            }
            return bitmap;
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        final Bitmap bitmap = getBitmap();
        if(bitmap != null)
        {
            // Reports a bitmap larger than expected by more than 10 px on both axes, e.g. 200x200
            // against 100x100; with the destination size unset (0), any bitmap over 10x10 is
            // reported.
            if(bitmap.getWidth() - destWidth > 10 && bitmap.getHeight() - destHeight > 10)
            {
                System.err.println(String.format(Locale.getDefault(), "using bitmap %dx%d, expect less than %dx%d", bitmap.getWidth(), bitmap.getHeight(), destWidth, destHeight));
            }
            final RealtimeState state = mState;
            if(state.mRebuildShader)
            {
                Shader.TileMode tmx = state.mTileModeX;
                Shader.TileMode tmy = state.mTileModeY;

                if(tmx == null && tmy == null)
                {
                    state.mPaint.setShader(null);
                }
                else
                {
                    // A null axis falls back to CLAMP, so setting only X tiling still builds a
                    // shader.
                    state.mPaint.setShader(new BitmapShader(bitmap, (tmx == null) ? Shader.TileMode.CLAMP : tmx, (tmy == null) ? Shader.TileMode.CLAMP : tmy));
                    mDstRect = new Rect(0, 0, destWidth, destHeight);
                }
                state.mRebuildShader = false;
                copyBounds(mDstRect);
            }
            // mDstRect is recomputed only when a bounds, gravity or tile-mode change has set a flag.
            // Otherwise the previous rectangle is reused.
            final Shader shader = state.mPaint.getShader();
            if(shader == null)
            {
                if(mApplyGravity)
                {
                    // Places the intrinsic size inside the bounds: FILL covers the bounds, while
                    // CENTER puts a 100x50 image in 300x300 bounds at 100,125 to 200,175;
                    // drawBitmap then scales the whole bitmap into that rectangle.
                    Gravity.apply(state.mGravity, mState.width, mState.height, getBounds(), mDstRect);
                    mApplyGravity = false;
                }
                canvas.drawBitmap(bitmap, null, mDstRect, state.mPaint);
            }
            else
            {
                if(mApplyGravity)
                {
                    // With a shader the bitmap is tiled over the full bounds rather than placed by
                    // gravity.
                    copyBounds(mDstRect);
                    mApplyGravity = false;
                }
                canvas.drawRect(mDstRect, state.mPaint);
            }
        }
    }

    @Override
    public int getChangingConfigurations()
    {
        return super.getChangingConfigurations() | mState.mChangingConfigurations;
    }

    /**
     * Folds this instance's mask into the shared state before returning it, so drawables built
     * from it report the same configurations.
     */
    @Override
    public final ConstantState getConstantState()
    {
        mState.mChangingConfigurations = getChangingConfigurations();
        return mState;
    }

    public int getHeight()
    {
        return mState.height;
    }

    @Override
    public int getOpacity()
    {
        // UNKNOWN because the bitmap's transparency is never examined.
        return PixelFormat.UNKNOWN;
    }

    public int getWidth()
    {
        return mState.width;
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {

    }

    @Override
    public void setDither(boolean dither)
    {
        // Changes the shared paint, so every drawable sharing this state dithers alike.
        mState.mPaint.setDither(dither);
        invalidateSelf();
    }
    
    /**
     * New bounds place the bitmap again at the next draw.
     */
    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);
        mApplyGravity = true;
    }

    public void setGravity(int gravity)
    {
        if(mState.mGravity != gravity)
        {
            mState.mGravity = gravity;
            mApplyGravity = true;
            invalidateSelf();
        }
    }
    
    public void setTileModeXY(Shader.TileMode xmode, Shader.TileMode ymode)
    {
        // Only a real change marks the shared shader for rebuild; the next draw of any drawable
        // sharing the state rebuilds it with that drawable's bitmap.
        if(mState.mTileModeX != xmode || mState.mTileModeY != ymode)
        {
            mState.mTileModeX = xmode;
            mState.mTileModeY = ymode;
            mState.mRebuildShader = true;
            invalidateSelf();
        }
    }
    
    public void setTileModeX(Shader.TileMode mode) {
        setTileModeXY(mode, mState.mTileModeY);
    }
    
    public final void setTileModeY(Shader.TileMode mode) {
        setTileModeXY(mState.mTileModeX, mode);
    }

    public void setDestHeight(int destHeight)
    {
        this.destHeight = destHeight;
    }

    public void setDestWidth(int destWidth)
    {
        this.destWidth = destWidth;
    }

}
