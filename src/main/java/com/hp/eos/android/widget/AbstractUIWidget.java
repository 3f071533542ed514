/*
 * Base class that keeps a Lua-editable layout and style model for one widget and mirrors it onto
 * an Android View. measureSelfRect turns the model's width, height and margins into a rect against
 * the parent's content size, and applyViewFrame and applyFrame push a rect, visibility and alpha
 * into the view's layout params, animating when asked. Three model copies are held: attributeModel
 * is the snapshot reset() restores, model is the live copy the setters write, and stableModel
 * records what was last applied, so doReload acts only on fields that differ. Most setters call
 * reload(), which during suspendLayout only marks layoutDirty and otherwise hands doReload to the
 * UI thread. resumeLayout ends the suspension, and with a duration the next frame change animates
 * and then runs a Lua end callback. applyBackground stacks color, gradient, image and border
 * drawables into one LayerDrawable, reloading images asynchronously when needed.
 */
package com.hp.eos.android.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.hp.eos.android.activity.PageContainerActivity;
import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.event.notification.AbstractLuaTableCompatible;
import com.hp.eos.android.image.DrawableLoadListener;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.page.Page;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.BitmapUtils;
import com.hp.eos.android.utils.ColorUtils;
import com.hp.eos.android.utils.GradientUtils;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.RealtimeDrawable;
import com.hp.eos.android.view.BorderInterFace;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.luajava.ILuaReference;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.luajava.LuaTable;
import com.hp.eos.luajava.LuaTableCompatible;
import com.hp.eos.luajava.PackedArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * NewApi lint warnings are suppressed because the class calls animator and View property APIs,
 * some of which it guards at runtime with Build.VERSION.SDK_INT checks, as in applyFrame,
 * applyAlpha and resumeLayout.
 */
@SuppressLint("NewApi")
public abstract class AbstractUIWidget<TModel extends UIModel> extends AbstractLuaTableCompatible
        implements AbstractWidgetDelegate, LuaTableCompatible, ILuaReference {
    /**
     * Uses the runtime subclass's simple name, so each concrete widget gets its own tag.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * These four drawables are the layers reloadBackground stacks, bottom to top as color,
     * gradient, image, border; applyBackground rebuilds or nulls each one, and a null layer is
     * left out of the stack.
     */
    protected GradientDrawable borderDrawable;
    protected Drawable colorDrawable;
    protected Drawable gradientDrawable;
    protected Drawable imageDrawable;
    /**
     * Live copy written by the setters and mergeFromMap; doReload compares it with stableModel to
     * find what changed.
     */
    protected TModel model;
    protected PageSandbox pageSandbox;
    /**
     * Parent content size seen by the latest measureSelfRect; resumeLayout11 measures again
     * against it to get its animation target.
     */
    protected ESize lastParentContentSize;
    /**
     * Unscaled rect that ScreenScale.getActualRect converts before it reaches the view; set
     * through setCurrentRect and read by reloadRect, applyBackground, getRect and the width and
     * height getters.
     */
    public ERect currentRect;
    /**
     * Raised by reload() when a change arrives while layout is suspended.
     */
    protected volatile boolean layoutDirty;
    /**
     * Lua-side reference slot; -2 is its value before setRef and again after __gc.
     */
    private int ref = -2;
    private Page page;
    private ViewWidget<?> parent;
    /**
     * When true, setDataProvider first restores the attributeModel snapshot through reset() before
     * merging new data.
     */
    private boolean resetBeforeDataProvider;
    /**
     * Set by the two-argument measureRect and kept for all later measures; when true, widths and
     * heights are resolved against the whole parent size instead of the space left after the
     * leading margin.
     */
    private boolean isAbsolute;
    /**
     * Volatile because reload() reads it on the caller's thread while the animation listeners
     * clear it from the animation callbacks.
     */
    private volatile boolean layoutSuspended;
    /**
     * Length in milliseconds of the next animated frame change; 0 means frames are applied
     * directly. doResumeLayout sets it and the end listeners put it back to 0.
     */
    public int childAnmiTime = 0;
    /**
     * Last actual-pixel rect handed to the view, or the target of a running animation;
     * applyViewFrame compares against it to skip repeats, and getAnims and getSnapshot read it.
     */
    ERect rect;
    /**
     * Raised by suspendLayout and lowered when an applyViewFrame animation ends; together with
     * childAnmiTime it lets the next frame change animate.
     */
    public boolean needAnim = false;
    public float oldRotation = 0;
    /**
     * Raised by doResumeLayout when it derived margins from a transform, so the next applyFrame
     * keeps old_rect at the untransformed position and lowers the flag instead.
     */
    public boolean isTransformChange = false;
    /**
     * Origin for transforms; it is only updated by frames that did not come from a transform, so
     * repeated transforms start from the same rect instead of compounding.
     */
    public ERect old_rect;
    /**
     * Completion callback from resumeLayout; whichever path finishes the change first runs it if
     * it is a LuaFunction, passes it to OSUtils.unref and nulls it, so it runs at most once.
     */
    public Object endfunc;

    /**
     * Both arguments are required. The given model is kept as the reset snapshot, while model and
     * stableModel start as two clones of it, so the stable copy begins equal to the live one.
     */
    public AbstractUIWidget(TModel model, PageSandbox pageSandBox) {
        if (model == null)
            throw new NullArgumentException("model");
        if (pageSandBox == null)
            throw new NullArgumentException("pageSandbox");
        this.attributeModel = model;
        try {
            this.model = (TModel) model.clone();
            this.stableModel = (TModel) model.clone();
        } catch (CloneNotSupportedException e) {
        }
        this.pageSandbox = pageSandBox;
    }

    /**
     * Takes a new reset snapshot from the current live model, so a later reset() returns to this
     * state rather than to the constructor's.
     */
    public void mark() {
        try {
            this.attributeModel = (TModel) model.clone();
        } catch (Exception e) {
        }
    }

    protected TModel attributeModel;
    protected TModel stableModel;

    /**
     * Builds one self-closing element named by model.qName with an attribute for each fillSelfMap
     * entry, e.g. {id=a, width=10} gives <qName id="a" width="10" />; attribute order follows
     * HashMap iteration, so it is not stable between calls.
     */
    @Override
    public String getXml() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        this.model.fillSelfMap(map);
        StringBuilder buffer = new StringBuilder();
        buffer.append("<").append(this.model.qName);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            buffer.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
        }
        buffer.append(" />");
        return buffer.toString();
    }

    /**
     * Returns a new map filled by fillMap, not the model object itself.
     */
    @Override
    public Object _LUA_getModel() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        this.model.fillMap(map);
        return map;
    }

    /**
     * Destroys the live model and replaces it with a clone of the attributeModel snapshot before
     * reloading; stableModel is kept, so doReload treats every field that now differs from what
     * was last applied as changed.
     */
    public void reset() {
        try {
            this.model.destory();
            this.model = (TModel) this.attributeModel.clone();
        } catch (Exception e) {
        }
        this.reload();
    }

    /**
     * Only raises the flag; the reset itself happens in the next setDataProvider call that has
     * data.
     */
    public void doResetBeforeDataProvider() {
        this.resetBeforeDataProvider = true;
    }

    /**
     * Besides reloading itself, asks a ViewWidget parent to lay out its children again; the
     * instanceof check also skips a null parent.
     */
    public void _LUA_reload() {
        this.reload();
        if (this.parent instanceof ViewWidget)
            this.parent.reLayoutChildren();
    }

    /**
     * Gives this view's insets inside another view from the two global visible rects, divided by
     * the default scale and packed as top, right, bottom, left. Example: container at (0,0) sized
     * 400x800, this view at (40,100) sized 200x300 and scale 2 give top 50, right 80, bottom 200,
     * left 20. Only visible parts count, so a clipped view yields clipped insets.
     */
    public PackedArray _LUA_getRectOnView(ViewWidget<ViewModel> view) {
    	View other = view.innerView();
    	Rect content_rct = new Rect();
		other.getGlobalVisibleRect(content_rct);
		Rect rct = new Rect();
		this.innerView().getGlobalVisibleRect(rct);
		float scale = getPageSandbox().getAppSandbox().scale.getDefaultScale();
		float left = (rct.left-content_rct.left)/scale ;
		float top = (rct.top-content_rct.top)/scale ;
		float right = (content_rct.width() - (rct.left-content_rct.left + rct.width()))/scale;
		float bottom = (content_rct.height()  - (rct.top-content_rct.top + rct.height()))/scale;
		return new PackedArray(top, right, bottom, left);
    }
    
	/**
	 * Computes the same insets as _LUA_getRectOnView, in the same top, right, bottom, left order.
	 */
	@Override
	public PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> view) {
		View other = view.innerView();
		Rect content_rct = new Rect();
		other.getGlobalVisibleRect(content_rct);
		Rect rct = new Rect();
		this.innerView().getGlobalVisibleRect(rct);
		float scale = getPageSandbox().getAppSandbox().scale.getDefaultScale();
		float left = (rct.left-content_rct.left)/scale ;
		float top = (rct.top-content_rct.top)/scale ;
		float right = (content_rct.width() - (rct.left-content_rct.left + rct.width()))/scale;
		float bottom = (content_rct.height()  - (rct.top-content_rct.top + rct.height()))/scale;
		return new PackedArray(top, right, bottom, left);
	}

	/**
     * 设置view在lua中与其对应的ref值。
     *
     * @param value
     */
    public void setRef(int value) {
        this.ref = value;

    }

    /**
     * 获取view的ref值。
     */
    public int getRef() {
        return this.ref;

    }

    /**
     * Exposes only the item id and the inner View under "prototype", not the model fields.
     */
    @Override
    public LuaTable toLuaTable() {
        LuaTable table = new LuaTable();
        table.map.put("id", this.model.getItemId());
        table.map.put("prototype", this.innerView());
        return table;
    }

    /**
     * Puts ref back to the value it has before setRef, so the widget no longer reports a Lua
     * reference after __gc.
     */
    public void __gc() {
        this.ref = -2;
    }

    /**
     * Packs x, y, width, height, unlike the inset helpers' top, right, bottom, left order;
     * currentRect must have been set first.
     */
    public PackedArray getRect() {
        return new PackedArray(currentRect.x, currentRect.y, currentRect.width, currentRect.height);
    }

    /**
     * 缩放fontSize
     *
     * @param fontSize size of font
     * @return scaled size of font
     */
    protected float calcFontSize(float fontSize) {
        // NaN means the model left the size unset, so 17 is used before scaling.
        if (Float.isNaN(fontSize))
            fontSize = 17;

        // Without an app sandbox the size is returned unscaled.
        return pageSandbox != null && pageSandbox.getAppSandbox() != null ?
                pageSandbox.getAppSandbox().scale.getFontSize(fontSize) : fontSize;
    }

    /**
     * 应用View的frame
     */
    protected void applyViewFrame(final View view, final ERect rect) {
        // An equal rect is ignored, so repeated layout passes don't restart an animation or run
        // the callback again.
        if (!rect.equals(this.rect)) {
            // Animating needs suspendLayout's needAnim, a previous frame to start from and a
            // nonzero duration, so the very first frame of a widget is always applied directly.
            if (this.needAnim && this.rect != null && this.childAnmiTime != 0) {

                ArrayList<Animator> animlist = getAnims(rect);
                // getAnims may find nothing to animate when position, size, transform and alpha
                // are all unchanged; then the frame is applied at once and the end callback runs
                // now.
                if (animlist.size() > 0 && childAnmiTime > 0) {

                    CallBackAnimationChildListener cbaListener =
                            new CallBackAnimationChildListener(rect, view);

                    // All animators run together for childAnmiTime ms under CycleInterpolator(3),
                    // whose value swings back and forth three times and ends where it started, so
                    // the listener's applyFrame at the end is what sets the final layout.
                    AnimatorSet animSetXY = new AnimatorSet();
                    animSetXY.addListener(cbaListener);
                    animSetXY.setDuration(childAnmiTime);
                    animSetXY.setInterpolator(new CycleInterpolator(3));
                    animSetXY.playTogether(animlist);
                    animSetXY.start();
                    // The target is recorded now, so asking for the same target again while the
                    // animation runs is skipped by the equals check above.
                    this.rect = rect;
                } else {
                    // Nothing to animate: handled like the direct path below.
                    applyFrame(view, rect);
                    if (this.endfunc != null) {
                        if (this.endfunc instanceof LuaFunction) {
                            ((LuaFunction) this.endfunc).executeWithoutReturnValue();
                        }
                        OSUtils.unref(this.endfunc);
                        this.endfunc = null;
                    }
                }
            } else {
                // Direct path: the frame is applied synchronously, then any pending end callback
                // runs right away, is released with OSUtils.unref and cleared so it runs at most
                // once.
                applyFrame(view, rect);
                if (this.endfunc != null) {
                    if (this.endfunc instanceof LuaFunction) {
                        ((LuaFunction) this.endfunc).executeWithoutReturnValue();
                    }
                    OSUtils.unref(this.endfunc);
                    this.endfunc = null;
                }
            }

            // needreflush is raised by applyBackground when an image could not be scaled because
            // currentRect was missing; rebuilding the background after a real frame change retries
            // it.
            if (needreflush) {
                needreflush = false;
                applyBackground(this.innerView());
            }
        }
    }

    /**
     * 设置给view的布局细节
     *
     * @param view view needed set frame
     * @param rect rect of view
     */
    public void applyFrame(View view, ERect rect) {
        // Recorded before any view work, so applyViewFrame's equality check and getAnims see this
        // frame as the last one applied.
        this.rect = rect;
        // Translation properties exist from API 11; clearing them undoes offsets that the x and y
        // property animators in getAnims leave on the view.
        if (Build.VERSION.SDK_INT > 11) {
            if (view.getTranslationY() != 0)
                view.setTranslationY(0);
            if (view.getTranslationX() != 0)
                view.setTranslationX(0);
        }
        ViewGroup.LayoutParams vp = view.getLayoutParams();
        // A view without params gets EOSLayout params built from the whole rect.
        if (vp == null) {
            EOSLayout.LayoutParams lp = new EOSLayout.LayoutParams(rect.width, rect.height, rect.x, rect.y);
            view.setLayoutParams(lp);
        } else {
            // A list item gets new AbsListView params with width and height only; its position is
            // left to the list.
            if (vp instanceof AbsListView.LayoutParams) {
                vp = new AbsListView.LayoutParams((int) rect.width, (int) rect.height);
            } else {
                // Any other params must be FrameLayout params and are changed in place, with x and
                // y becoming the left and top margins; the float values are truncated to int.
                FrameLayout.LayoutParams v = (FrameLayout.LayoutParams) vp;
                v.width = (int) rect.width;
                v.topMargin = (int) rect.y;
                v.height = (int) rect.height;
                v.leftMargin = (int) rect.x;
            }
            view.setLayoutParams(vp);
        }

        // Visibility follows hidden here and again in applyAlpha, which also hides a fully
        // transparent view.
        if (this.model.isHidden())
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
        applyAlpha(view);

        // A frame that came from a transform leaves old_rect alone and lowers the flag, so the
        // next transform again starts from the untransformed rect.
        if (!isTransformChange)
            this.old_rect = rect;
        else
            isTransformChange = false;
    }

    /**
     * Builds one animator for each property that changed between the last applied rect and the new
     * one, and for each transform field or alpha where stableModel differs from model. stableModel
     * is updated as each animator is made, so the same change is not animated twice. this.rect
     * must be set, which applyViewFrame checks before calling.
     */
    public ArrayList<Animator> getAnims(ERect changed) {

        float startx = this.rect.x;
        float endx = changed.x;
        float starty = this.rect.y;
        float endy = changed.y;

        ArrayList<Animator> animlist = new ArrayList<Animator>();
        // A start of Integer.MIN_VALUE is excluded, so that axis jumps instead of animating.
        if (startx != endx && startx != Integer.MIN_VALUE) {

            ValueAnimator animX = ObjectAnimator.ofFloat(this.innerView(), "x", startx, endx);
            animX.setDuration(childAnmiTime);
            animlist.add(animX);
        }

        if (starty != endy && starty != Integer.MIN_VALUE) {
            ValueAnimator animY = ObjectAnimator.ofFloat(this.innerView(), "y", starty, endy);
            animY.setDuration(childAnmiTime);
            animlist.add(animY);
        }
        // Transform animators pass only the end value, so ObjectAnimator reads the view's current
        // property as the start.
        if (this.stableModel.rotation != this.model.rotation) {
            this.stableModel.rotation = this.model.rotation;
            ValueAnimator animRotation = ObjectAnimator.ofFloat(this.innerView(), "rotation", this.model.rotation);
            animRotation.setDuration(childAnmiTime);
            animlist.add(animRotation);
        }
        if (this.stableModel.scaleX != this.model.scaleX) {
            this.stableModel.scaleX = this.model.scaleX;
            ValueAnimator animScaleX = ObjectAnimator.ofFloat(this.innerView(), "scaleX", this.model.scaleX);
            animScaleX.setDuration(childAnmiTime);
            animlist.add(animScaleX);
        }
        if (this.stableModel.scaleY != this.model.scaleY) {
            this.stableModel.scaleY = this.model.scaleY;
            ValueAnimator animScaleY = ObjectAnimator.ofFloat(this.innerView(), "scaleY", this.model.scaleY);
            animScaleY.setDuration(childAnmiTime);
            animlist.add(animScaleY);
        }
        if (this.stableModel.rotationX != this.model.rotationX) {
            this.stableModel.rotationX = this.model.rotationX;
            ValueAnimator animRotationX = ObjectAnimator.ofFloat(this.innerView(), "rotationX", this.model.rotationX);
            animRotationX.setDuration(childAnmiTime);
            animlist.add(animRotationX);
        }
        if (this.stableModel.rotationY != this.model.rotationY) {
            this.stableModel.rotationY = this.model.rotationY;
            ValueAnimator animRotationY = ObjectAnimator.ofFloat(this.innerView(), "rotationY", this.model.rotationY);
            animRotationY.setDuration(childAnmiTime);
            animlist.add(animRotationY);
        }
        // Only a set alpha is animated; an unset (NaN) previous alpha counts as opaque, e.g. going
        // from NaN to 0.5 animates 1.0 to 0.5.
        if (!Float.isNaN(this.model.getAlpha()) && this.model.getAlpha() != this.stableModel.getAlpha()) {
            float oldAlpha = this.stableModel.getAlpha();

            this.stableModel.alpha = this.model.alpha;
            
            if (Float.isNaN(oldAlpha))
                oldAlpha = 1f;
            ObjectAnimator animA = ObjectAnimator.ofFloat(this.innerView(), "alpha", oldAlpha, this.model.getAlpha());
            animA.setDuration(childAnmiTime);
            animlist.add(animA);
        }

        // Width and height animate as int values written into the layout params on every frame;
        // the listeners cast to FrameLayout params, as applyFrame's non-list branch does, and a
        // NaN target size adds no animator.
        final float oldWidth = this.rect.width;
        final float width = changed.width;
        final float oldHeight = this.rect.height;
        final float height = changed.height;
        if (oldWidth != width && !Float.isNaN(width)) {
            ValueAnimator sizeX = ValueAnimator.ofInt((int) oldWidth, (int) width);
            sizeX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    View view = innerView();
                    if (view != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.width = (Integer) animation.getAnimatedValue();
                        view.setLayoutParams(lp);
                    }
                }
            });
            sizeX.setDuration(childAnmiTime);
            animlist.add(sizeX);
        }

        if (oldHeight != height && !Float.isNaN(height)) {
            ValueAnimator sizeY = ValueAnimator.ofInt((int) oldHeight, (int) height);
            sizeY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    View view = innerView();
                    if (view != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
                        lp.height = (Integer) animation.getAnimatedValue();
                        view.setLayoutParams(lp);
                    }
                }
            });
            sizeY.setDuration(childAnmiTime);
            animlist.add(sizeY);
        }

        return animlist;

    }

    protected boolean isLayoutSuspended() {
        return this.layoutSuspended;
    }

    /**
     * Unlike suspendLayout this leaves needAnim alone, and clearing the flag does not reload
     * anything.
     */
    public void setLayoutSuspended(boolean layoutSuspended) {
        this.layoutSuspended = layoutSuspended;
    }

    /**
     * Both flags go up together: layoutSuspended makes reload() only mark layoutDirty, and
     * needAnim lets the next applyViewFrame animate once resumeLayout sets a duration.
     */
    @Override
    public void suspendLayout() {
        this.needAnim = true;
        this.layoutSuspended = true;
        onSuspendLayout();
    }

    protected void onSuspendLayout() {
    }

    /**
     * 需要应用的布局皆在这里处理
     */
    protected void doResumeLayout() {
        this.doReload();
        onResumeLayout();
    }

    /**
     * The three overloads differ only in their defaults; no time and no callback resume without
     * animation. API 11 and up go through doResumeLayout, older versions through resumeLayout11.
     */
    @Override
    public void resumeLayout() {
        if (Build.VERSION.SDK_INT >= 11) {
            this.doResumeLayout(0, null);
        }else{
        	this.resumeLayout11(0, null);
        }
    }

    @Override
    public void resumeLayout(Object time) {
        if (Build.VERSION.SDK_INT >= 11) {
            this.doResumeLayout(time, null);
        } else {
            this.resumeLayout11(time, null);
        }
    }

    /**
     * In the API 11+ path the callback is stored on the widget, while resumeLayout11 hands it only
     * to its animation listener.
     */
    @Override
    public void resumeLayout(Object time, Object endfunc) {
        if (Build.VERSION.SDK_INT >= 11) {
            this.doResumeLayout(time, endfunc);
        } else {
            this.resumeLayout11(time, endfunc);
        }
    }

    /**
     * Applies an optional 3x3 affine matrix from model.transform by breaking it into rotation,
     * scale and new left and top margins, then turns time, given in seconds, into the animation
     * length in milliseconds.
     */
    public void doResumeLayout(Object time, Object endfunc) {
        this.endfunc = endfunc;
        // The transform must be a list of at least three rows of at least three numbers; each
        // entry is parsed through its string form, so Integer and Double entries both work, and
        // anything non-numeric throws NumberFormatException.
        if (this.model.getTransform() != null) {
            @SuppressWarnings("unchecked")
            ArrayList<ArrayList<Float>> items = (ArrayList<ArrayList<Float>>) this.model.getTransform();
            System.out.println(this.model.getTransform());
            float t_00 = Float.parseFloat(items.get(0).get(0) + "");
            float t_01 = Float.parseFloat(items.get(0).get(1) + "");
            float t_02 = Float.parseFloat(items.get(0).get(2) + "");

            float t_10 = Float.parseFloat(items.get(1).get(0) + "");
            float t_11 = Float.parseFloat(items.get(1).get(1) + "");
            float t_12 = Float.parseFloat(items.get(1).get(2) + "");

            Float.parseFloat(items.get(2).get(0) + "");
            Float.parseFloat(items.get(2).get(1) + "");
            Float.parseFloat(items.get(2).get(2) + "");


            //旋转角度
            float angle = (float) Math.atan2(t_10, t_11);
            // Rotation comes from the second row: atan2(t_10, t_11) in radians, converted to
            // degrees and negated. Example: rows [0,-1,..] and [1,0,..] give atan2(1,0) = π/2, so
            // rotation becomes -90.
            float rotationDegrees = -(float) (angle / 2 / Math.PI * 360);

            // Each scale is the length of the first two entries of its row, kept non-negative by
            // Math.abs; a row [3,4,..] gives scaleX 5.
            this.model.rotation = rotationDegrees;
            //x缩放
            this.model.scaleX = Math.abs((float) (Math.signum(t_00) * Math.sqrt(t_00 * t_00 + t_01 * t_01)));
            //y缩放
            this.model.scaleY = Math.abs((float) (Math.signum(t_11) * Math.sqrt(t_10 * t_10 + t_11 * t_11)));

            Log.i("resumeLayout", this.model.rotation + "===rotation=" + items.get(0).get(2) + "======" + items.get(1).get(2));

            Log.i("resumeLayout", this.model.scaleX + "==scale==" + this.model.scaleY);
            //移动距离
            ScreenScale scale = this.pageSandbox.getAppSandbox().scale;
            // The translation moves the origin of old_rect, converted back to reference length;
            // without an earlier transform origin the last applied rect is used. Example: no
            // rotation or scale, t_02 10, t_12 0 and origin (20,30) give margins left 30 and top
            // 30.
            if (this.old_rect == null)
                this.old_rect = this.rect;
            float ox = scale.getRefLength(this.old_rect.x);
            float oy = scale.getRefLength(this.old_rect.y);
            float t_x = t_00 * ox + t_01 * oy + t_02;
            float t_y = t_10 * ox + t_11 * oy + t_12;

            // Raised before the margins change so the applyFrame that shows them keeps old_rect as
            // the transform origin.
            this.isTransformChange = true;
            PNum marginLeft = PNum.pnumWith(t_x, false);
            this.model.setMarginLeft(marginLeft);
            PNum marginTop = PNum.pnumWith(t_y, false);
            this.model.setMarginTop(marginTop);

        }

        // time is in seconds: 0.3 becomes 300 ms, and null means no animation.
        long d_time = 0;
        if (time != null) {
            d_time = (long) (Float.parseFloat(time.toString()) * 1000);
        }

        // Nothing is resumed unless suspendLayout came first; without it only endfunc is stored,
        // and the next direct frame change runs it. With a nonzero duration the reload is posted
        // with childAnmiTime set, so applyViewFrame animates the resulting frame change.
        if (this.layoutSuspended) {
            if (d_time != 0) {
                this.childAnmiTime = (int) d_time;
                this.layoutSuspended = false;
                this.reload();
            } else {
                this.layoutSuspended = false;
                this.reload();
                // With no duration, the callback runs here right after the reload is requested,
                // unless the reload's frame change already ran it, and is then released and
                // cleared.
                if (this.endfunc != null && this.endfunc instanceof LuaFunction) {
                    ((LuaFunction) this.endfunc).executeWithoutReturnValue();
                    OSUtils.unref(this.endfunc);
                }
                this.endfunc = null;
            }
        }
    }

    /**
     * Path for versions before API 11: animates the layout params by hand toward a fresh
     * measurement instead of posting a reload for applyViewFrame to animate. Here time is in
     * milliseconds and must be an Integer or a String holding a whole number; any other value,
     * such as "0.3" or a Double, counts as 0.
     */
    public void resumeLayout11(Object time, Object endfunc) {
        long d_time = 0;
        if (time != null) {
            if (time instanceof Integer) {
                d_time = ((Integer) time).longValue();
            } else if (time instanceof String) {
                d_time = NumberUtils.toLong(time.toString(), 0);
            }

        }

        if (this.layoutSuspended) {
            if (d_time != 0) {

                // The target is measured again against the last parent size and scaled to actual
                // pixels, so measureSelfRect must have run and this.rect must be set before this
                // call.
                ERect changed = this.pageSandbox.getAppSandbox().scale
                        .getActualRect(measureSelfRect(this.lastParentContentSize));

                Animator.AnimatorListener cbaListener = null;

                float startx = this.rect.x;
                float endx = changed.x;
                float starty = this.rect.y;
                float endy = changed.y;

                ArrayList<Animator> animlist = new ArrayList<Animator>();
                // A change on either axis animates both margins, so the unchanged one simply
                // animates to its own value.
                if ((startx != endx && startx != Integer.MIN_VALUE) || (starty != endy && starty != Integer.MIN_VALUE)) {
                    ValueAnimator animX = ValueAnimator.ofInt((int) startx, (int) endx);
                    animX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            if (view != null) {
                                EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                                lp.leftMargin = (Integer) animation.getAnimatedValue();
                                view.setLayoutParams(lp);
                            }
                        }
                    });

                    ValueAnimator animY = ValueAnimator.ofInt((int) starty, (int) endy);
                    animY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                            lp.topMargin = (Integer) animation.getAnimatedValue();
                            view.setLayoutParams(lp);
                        }
                    });
                    animX.setDuration(d_time);
                    animY.setDuration(d_time);
                    animlist.add(animX);
                    animlist.add(animY);
                }


                final float oldWidth = this.rect.width;
                final float width = changed.width;
                final float oldHeight = this.rect.height;
                final float height = changed.height;
                if (oldWidth != width && !Float.isNaN(width)) {
                    ValueAnimator sizeX = ValueAnimator.ofInt((int) oldWidth, (int) width);
                    sizeX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            if (view != null) {
                                EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                                lp.width = (Integer) animation.getAnimatedValue();
                                view.setLayoutParams(lp);
                            }
                        }
                    });
                    sizeX.setDuration(d_time);
                    animlist.add(sizeX);
                }

                if (oldHeight != height && !Float.isNaN(height)) {
                    ValueAnimator sizeY = ValueAnimator.ofInt((int) oldHeight, (int) height);
                    sizeY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            View view = innerView();
                            if (view != null) {
                                EOSLayout.LayoutParams lp = (EOSLayout.LayoutParams) view.getLayoutParams();
                                lp.height = (Integer) animation.getAnimatedValue();
                                view.setLayoutParams(lp);
                            }
                        }
                    });
                    sizeY.setDuration(d_time);
                    animlist.add(sizeY);
                }

                // If anything moves, the listener ends the suspension and reloads when the set
                // finishes; otherwise the suspension ends at once and no reload is posted.
                if (animlist.size() > 0) {
                    if (cbaListener == null) {
                        cbaListener = new CallBackAnimationListener(endfunc);

                    }
                    AnimatorSet animSetXY = new AnimatorSet();
                    animSetXY.addListener(cbaListener);
                    animSetXY.setDuration(d_time);
                    animSetXY.setInterpolator(new CycleInterpolator(3));
                    animSetXY.playTogether(animlist);
                    animSetXY.start();
                } else {
                    this.layoutSuspended = false;
                }

            } else {
                this.layoutSuspended = false;
                this.reload();
            }
        }

    }

    @Override
    public Object getTransform() {

        return this.model.transform;
    }

    /**
     * Stored as given; doResumeLayout decodes it as a 3x3 list on the next resume.
     */
    @Override
    public void setTransform(Object transform) {
        this.model.transform = transform;
    }

    protected void onResumeLayout() {
    }

    /**
     * Measures with whatever isAbsolute was last set; the two-argument form changes it for this
     * and every later measure.
     */
    public ERect measureRect(ESize parentContentSize) {
        return measureSelfRect(parentContentSize);
    }

    public ERect measureRect(ESize parentContentSize, boolean isAbsolute) {
        this.isAbsolute = isAbsolute;

        return measureSelfRect(parentContentSize);
    }

    /**
     * Resolves x and width from marginLeft, marginRight and width, then y and height the same way
     * from the vertical fields, and saves the parent size for resumeLayout11. Unless isAbsolute, a
     * set leading margin shrinks the space that sizes resolve against. Example: parent width 300,
     * marginLeft resolving to 20, no width and no right margin give x 20 and width 280; with
     * isAbsolute the width is 300.
     */
    protected ERect measureSelfRect(ESize parentContentSize) {
        float parentWidth = parentContentSize.width;
        float parentHeight = parentContentSize.height;

        this.lastParentContentSize = new ESize(parentWidth, parentHeight);
        PNum width = this.model.width;
        PNum height = this.model.height;
        PNum marginLeft = this.model.marginLeft;
        PNum marginRight = this.model.marginRight;
        PNum marginTop = this.model.marginTop;
        PNum marginBottom = this.model.marginBottom;
        ERect rect = new ERect();
        // An unset or auto left margin goes to processLeftAuto, which places the box from the
        // right margin or centres it.
        if (marginLeft.isNotNull()) {
            if (marginLeft.isAuto()) {
                processLeftAuto(rect, parentWidth, marginRight, width);
            } else {
                rect.x = marginLeft.getValue(parentWidth);
                if (marginRight.isNotNull()) {
                    if (marginRight.isAuto()) {
                        // An auto right margin with a fixed left margin behaves exactly like no
                        // right margin: the left margin and width decide everything.
                        if (width.isNotNull()) {

                            if (!isAbsolute)
                                parentWidth = parentWidth - rect.x;
                            rect.width = width.getValue(parentWidth);
                        } else {

                            if (!isAbsolute)
                                parentWidth = parentWidth - rect.x;
                            rect.width = parentWidth;
                        }

                    } else {
                        // When left margin, right margin and width are all set, left and width win
                        // and the right margin plays no part.
                        if (width.isNotNull()) {

                            if (!isAbsolute)
                                parentWidth = parentWidth - rect.x;
                            rect.width = width.getValue(parentWidth);
                        } else {

                            // With both margins fixed and no width, the box fills the space
                            // between them: parent 300, left 20 and right 30 give width 250. The
                            // right margin resolves against the full parent width, since the
                            // right-hand side is evaluated before the assignment.
                            if (!isAbsolute)
                                parentWidth = parentWidth - rect.x
                                        - marginRight.getValue(parentWidth);
                            rect.width = parentWidth;
                        }


                    }
                } else {
                    if (width.isNotNull()) {

                        if (!isAbsolute)
                            parentWidth = parentWidth - rect.x;
                        rect.width = width.getValue(parentWidth);
                    } else {

                        if (!isAbsolute)
                            parentWidth = parentWidth - rect.x;
                        rect.width = parentWidth;
                    }

                }
            }
        } else {
            processLeftAuto(rect, parentWidth, marginRight, width);
        }

        // Vertical pass, mirroring the horizontal one with top, bottom and height.
        if (marginTop.isNotNull()) {
            if (marginTop.isAuto()) {
                processTopAuto(rect, parentHeight, marginBottom, height);
            } else {
                rect.y = marginTop.getValue(parentHeight);
                if (marginBottom.isNotNull()) {
                    if (marginBottom.isAuto()) {
                        if (height.isNotNull()) {
                            if (!isAbsolute)
                                parentHeight = parentHeight - rect.y;
                            rect.height = height.getValue(parentHeight);
                        } else {
                            if (!isAbsolute)
                                parentHeight = parentHeight - rect.y;
                            rect.height = parentHeight;
                        }

                    } else {
                        if (height.isNotNull()) {
                            if (!isAbsolute)
                                parentHeight = parentHeight - rect.y;
                            rect.height = height.getValue(parentHeight);
                        } else {

                            // Unlike the width case, this fill subtracts both margins whatever
                            // isAbsolute says.
                            rect.height = parentHeight - rect.y
                                    - marginBottom.getValue(parentHeight);
                        }


                    }
                } else {
                    if (height.isNotNull()) {
                        if (!isAbsolute)
                            parentHeight = parentHeight - rect.y;
                        rect.height = height.getValue(parentHeight);
                    } else {
                        if (!isAbsolute)
                            parentHeight = parentHeight - rect.y;
                        rect.height = parentHeight;
                    }

                }
            }
        } else {
            processTopAuto(rect, parentHeight, marginBottom, height);
        }
        return rect;
    }

    /**
     * Handles an unset or auto left margin. Both auto: the box is centred, e.g. parent 300 and
     * width resolving to 100 give x 100. Fixed right margin with a width: x is measured from the
     * right edge, e.g. parent 300, right 20 and width 100 give x 180. With a right margin but no
     * width, or with no right margin, only the width is set and x keeps its initial value.
     */
    private void processLeftAuto(ERect rect, float parentWidth, PNum marginRight, PNum width) {
        if (marginRight.isNotNull()) {
            if (marginRight.isAuto()) {
                if (width.isNotNull()) {
                    rect.width = width.getValue(parentWidth);

                } else {
                    rect.width = parentWidth;

                }
                rect.x = (parentWidth - rect.width) / 2;
            } else {
                float realMarginRight = marginRight.getValue(parentWidth);
                if (width.isNotNull()) {
                    rect.width = width.getValue(this.isAbsolute ? parentWidth : (parentWidth - realMarginRight));
                    rect.x = parentWidth - rect.width - realMarginRight;

                } else {

                    rect.width = !this.isAbsolute ? parentWidth - realMarginRight : parentWidth;
                }

            }

        } else {

            if (width.isNotNull()) {
                rect.width = width.getValue(parentWidth);
            } else {
                rect.width = parentWidth;

            }
        }
    }

    /**
     * Vertical twin of processLeftAuto, except that a set height with a fixed bottom margin always
     * resolves against the parent height minus that margin, whatever isAbsolute says.
     */
    private void processTopAuto(ERect rect, float parentHeight, PNum marginBottom, PNum height) {
        if (marginBottom.isNotNull()) {
            if (marginBottom.isAuto()) {
                if (height.isNotNull()) {
                    rect.height = height.getValue(parentHeight);
                } else {
                    rect.height = parentHeight;
                }
                rect.y = (parentHeight - rect.height) / 2;
            } else {
                float realMarginBottom = marginBottom.getValue(parentHeight);
                if (height.isNotNull()) {
                    rect.height = height.getValue(parentHeight - realMarginBottom);
                    rect.y = parentHeight - rect.height - realMarginBottom;
                } else {
                    rect.height = !this.isAbsolute ? parentHeight - realMarginBottom : parentHeight;
                }
            }
        } else {
            if (height.isNotNull()) {
                rect.height = height.getValue(parentHeight);
            } else {
                rect.height = parentHeight;
            }
        }
    }

    /**
     * Returns its argument unchanged by default.
     */
    public ESize reloadSize(ESize size) {
        return size;
    }

    /**
     * Converts currentRect to actual pixels and hands it to applyViewFrame, so animation and the
     * end callback follow that method's rules; nothing happens until the view, the rect and the
     * app sandbox all exist.
     */
    public void reloadRect() {
        View view = innerView();

        if (view != null && this.currentRect != null && this.pageSandbox.getAppSandbox() != null) {
            ERect rect = this.pageSandbox.getAppSandbox().scale.getActualRect(this.currentRect);
            this.applyViewFrame(view, rect);
        }
    }

    /**
     * Empty by default; setDataProvider passes it the raw entry, whether or not it is a map.
     */
    public void setData(Object data) {

    }

    /**
     * model.data names the key to read from the provider map; a map entry is merged into the model
     * field by field, then the raw entry goes to setData and the widget reloads. Nothing happens
     * if the map is null or data is not a String.
     */
    public void setDataProvider(Map<?, ?> map) {
        if (map != null && this.model.getData() instanceof String) {

            // The model is first restored from the attributeModel snapshot, so fields merged from
            // an earlier entry do not carry over; the flag stays raised for later calls.
            if (this.resetBeforeDataProvider) {
                this.reset();
                this.resetBeforeDataProvider = true;
            }
            Object dat = map.get(this.model.getData());
            if (dat instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> dataMap = (Map<String, Object>) dat;
                this.model.mergeFromMap(dataMap);
            }
            this.setData(dat);
            this.reload();
        }
    }

    /**
     * Merges any subset of model fields from Lua and reloads once for the whole batch.
     */
    public void _LUA_setStyle(Map<String, ?> map) {
        this.model.mergeFromMap(map);
        this.reload();
    }

    /**
     * Guards createView so the view is built only once.
     */
    private boolean created = false;

    /**
     * Needs an app sandbox, otherwise the change waits in the model. While suspended it only marks
     * layoutDirty; otherwise doReload is handed to RuntimeContext.runOnUiThread.
     */
    public void reload() {
        if (this.pageSandbox.getAppSandbox() != null) {
            if (this.layoutSuspended) {
                this.layoutDirty = true;
            } else {
                RuntimeContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doReload();
                    }
                });
            }
        }
    }

    /**
     * applyHidden
     *
     * @param view
     */
    protected void applyHidden(View view) {
        // Hidden uses GONE, so the view also gives up its layout space.
        if (this.model.isHidden())
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
    }

    /**
     * onHiddenChanged
     */
    protected void onHiddenChanged() {
        this.applyHidden(this.innerView());
    }

    /**
     * Diffs model against stableModel, copies each changed field across and acts on the groups
     * that changed: visibility and geometry ask the parent to lay out its children again,
     * background and border fields rebuild the background, and alpha is applied or animated.
     * Geometry fields are compared by reference, so a new but equal PNum still counts as a change.
     */
    private void doReload() {
        View view = this.innerView();
        if (view != null) {
            // touchDisabled is only synced into stableModel; nothing here applies it to the view.
            if (stableModel.touchDisabled != model.touchDisabled) {
                stableModel.touchDisabled = model.touchDisabled;
            }

            // Any visibility, margin or size change asks the parent to lay out its children again;
            // a widget without a parent gets no re-layout from here.
            boolean needReLayoutParentChildren = false;
            if (stableModel.hidden != model.hidden) {
                stableModel.hidden = model.hidden;
                onHiddenChanged();
                needReLayoutParentChildren = true;
            }

            if (stableModel.marginTop != model.marginTop) {
                stableModel.marginTop = model.marginTop;
                needReLayoutParentChildren = true;
            }
            if (stableModel.marginRight != model.marginRight) {
                stableModel.marginRight = model.marginRight;
                needReLayoutParentChildren = true;
            }
            if (stableModel.marginBottom != model.marginBottom) {
                stableModel.marginBottom = model.marginBottom;
                needReLayoutParentChildren = true;
            }
            if (stableModel.marginLeft != model.marginLeft) {
                stableModel.marginLeft = model.marginLeft;
                needReLayoutParentChildren = true;
            }

            if (stableModel.height != model.height) {
                stableModel.height = model.height;
                needReLayoutParentChildren = true;
            }
            if (stableModel.width != model.width) {
                stableModel.width = model.width;
                needReLayoutParentChildren = true;
            }

            if (needReLayoutParentChildren && this.parent != null) {
                this.parent.reLayoutChildren();
            }

            // A hidden widget skips background and alpha work, and since stableModel is left as it
            // was, those changes are picked up by the first reload after it is shown again;
            // onReload is skipped too.
            if (!model.hidden) {

                boolean needApplyBackground = false;

                // Background fields need both a new reference and ObjectUtils.equals inequality,
                // so setting an equal value does not rebuild the background.
                if (stableModel.backgroundAlpha != model.backgroundAlpha
                        && !ObjectUtils.equals(stableModel.backgroundAlpha, model.backgroundAlpha)) {
                    this.stableModel.backgroundAlpha = model.backgroundAlpha;
                    needApplyBackground = true;
                }

                if (stableModel.backgroundColor != model.backgroundColor
                        && !ObjectUtils.equals(stableModel.backgroundColor, model.backgroundColor)) {
                    this.stableModel.backgroundColor = model.backgroundColor;
                    needApplyBackground = true;
                }

                if (stableModel.backgroundImage != model.backgroundImage
                        && !ObjectUtils.equals(stableModel.backgroundImage, model.backgroundImage)) {
                    this.stableModel.backgroundImage = model.backgroundImage;
                    needApplyBackground = true;
                }

                if (stableModel.backgroundGradient != model.backgroundGradient
                        && !ObjectUtils.equals(stableModel.backgroundGradient, model.backgroundGradient)) {
                    this.stableModel.backgroundGradient = model.backgroundGradient;
                    needApplyBackground = true;
                }

                if (stableModel.backgroundScale != model.backgroundScale
                        && !ObjectUtils.equals(stableModel.backgroundScale, model.backgroundScale)) {
                    this.stableModel.backgroundScale = model.backgroundScale;
                    needApplyBackground = true;
                }

                if (stableModel.borderWidth != model.borderWidth
                        && !ObjectUtils.equals(stableModel.borderWidth, model.borderWidth)) {
                    this.stableModel.borderWidth = model.borderWidth;
                    needApplyBackground = true;
                }

                if (stableModel.borderAlpha != model.borderAlpha
                        && !ObjectUtils.equals(stableModel.borderAlpha, model.borderAlpha)) {
                    this.stableModel.borderAlpha = model.borderAlpha;
                    needApplyBackground = true;
                }

                if (stableModel.borderColor != model.borderColor
                        && !ObjectUtils.equals(stableModel.borderColor, model.borderColor)) {
                    this.stableModel.borderColor = model.borderColor;
                    needApplyBackground = true;
                }

                // A geometry change also rebuilds the background, because the gradient and scaled
                // images are sized from currentRect.
                if (needApplyBackground || needReLayoutParentChildren) {
                    this.applyBackground(view);
                }
                // Alpha is handled here only when geometry did not change; otherwise it is left to
                // the frame pass, where getAnims animates it or applyFrame applies it.
                if (!needReLayoutParentChildren) {
                    if (!Float.isNaN(this.model.alpha) && this.stableModel.alpha != this.model.alpha) {
                        float oldAlpha = this.stableModel.getAlpha();
                        if (Float.isNaN(oldAlpha))
                            oldAlpha = 1f;

                        if (oldAlpha != this.model.getAlpha()) {
                            // With needAnim the alpha animates over childAnmiTime; a fading-in
                            // view is made visible first because applyAlpha sets a fully
                            // transparent view to GONE. On end the final alpha and visibility are
                            // applied, childAnmiTime goes back to 0 and endfunc runs once.
                            if (needAnim) {
                                if (this.model.alpha != 0f && !this.model.hidden) {
                                    view.setVisibility(View.VISIBLE);
                                }

                                ObjectAnimator animA = ObjectAnimator.ofFloat(this.innerView(), "alpha", oldAlpha, this.model.getAlpha());
                                animA.setDuration(childAnmiTime);
                                animA.addListener(new Animator.AnimatorListener() {

                                    @Override
                                    public void onAnimationStart(Animator arg0) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator arg0) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator arg0) {
                                        applyAlpha(view);
                                        childAnmiTime = 0;
                                        if (endfunc != null) {
                                            if (endfunc instanceof LuaFunction) {
                                                ((LuaFunction) endfunc).executeWithoutReturnValue();
                                            }
                                            OSUtils.unref(endfunc);
                                            endfunc = null;
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator arg0) {
                                    }
                                });
                                animA.start();
                            } else {
                                applyAlpha(view);
                            }
                            // Recorded at once rather than when the animation ends, so another
                            // reload during the fade does not start a second one for the same
                            // value.
                            this.stableModel.alpha = this.model.alpha;
                        }
                    }
                }
                // Subclass hook, reached only for a visible widget whose view exists.
                this.onReload();
            }
        }
    }

    protected void onReload() {
    }

    protected void onCreated() {

    }

    /**
     * Recycles a Bitmap or LuaImage background and removes it from the model, and drops the cached
     * image drawable; a Drawable or String background stays in the model.
     */
    public void onDestroy() {
        this.model.destory();
        if (this.model.backgroundImage instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) this.model.backgroundImage;
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            this.model.backgroundImage = null;
        } else if (this.model.backgroundImage instanceof LuaImage) {
            LuaImage image = (LuaImage) this.model.backgroundImage;
            image.recycle();
            this.model.backgroundImage = null;
        }
        if (this.imageDrawable != null) {
            this.imageDrawable = null;
        }
    }

    public void onFront() {
    }

    public void onBackend() {
    }

    /**
     * Returns the live model rather than a copy; writing to it directly changes nothing on screen
     * until something calls reload().
     */
    public UIModel getModel() {
        return model;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    public PageSandbox getPageSandbox() {
        return pageSandbox;
    }

    public void setPageSandbox(PageSandbox pageSandbox) {
        this.pageSandbox = pageSandbox;
    }

    public AbstractUIWidget<?> getParent() {
        return parent;
    }

    /**
     * Only a ViewWidget can be a parent; _LUA_reload and doReload ask it to lay its children out
     * again.
     */
    public void setParent(ViewWidget<?> parent) {
        this.parent = parent;
    }

    public ERect getCurrentRect() {
        return currentRect;
    }

    public void setCurrentRect(ERect currentRect) {
        this.currentRect = currentRect;
    }

    /**
     * The view that frames, backgrounds and alpha are applied to, supplied by each subclass;
     * several methods here skip their work when it is null.
     */
    public abstract View innerView();

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Called once from createView with the page's activity, or the runtime context when there is
     * none.
     */
    protected void onCreateView(Context context) {

    }

    /**
     * Runs once: prefers the page's activity as context and falls back to RuntimeContext's, lets
     * the subclass build its view, then gives that view its first background and alpha before
     * onCreated.
     */
    public void createView() {

        if (!created) {
            Context context = this.getPageSandbox().getPage().getActivity();
            if (context == null)
                context = RuntimeContext.getContext();
            this.onCreateView(context);
            View view = this.innerView();
            if (view != null) {
                this.applyBackground(view);
                this.applyAlpha(view);
            }
            created = true;

            this.onCreated();
        }
    }


    public String getId() {
        return this.model.getItemId();
    }

    /**
     * Stores the value and reloads; the change reaches the view in doReload.
     */
    @Override
    public void setAlpha(float alpha) {
        this.model.setAlpha(alpha);
        this.reload();
    }

    /**
     * NaN alpha means unset and is shown as opaque. A hidden widget or one with alpha 0 is set to
     * GONE and takes no layout space; at API 11 and lower only visibility changes, and from API 12
     * the alpha is also set on innerView().
     */
    protected void applyAlpha(View view) {
        float alpha = this.model.getAlpha();
        if (Float.isNaN(alpha))
            alpha = 1.0f;
        if (Build.VERSION.SDK_INT > 11) {
            this.innerView().setAlpha(alpha);
            if (this.model.isHidden() || alpha == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.model.isHidden() || alpha == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public float getAlpha() {
        return this.model.getAlpha();
    }

    @Override
    public Object getTarget() {
        return this;
    }

    @Override
    public void release() {
    }

    protected PNum _LUA_getPaddingLeft() {
        return this.model.getPaddingLeft();
    }

    /**
     * Padding setters take anything PNum.pnumWithObject accepts and reload; doReload compares no
     * padding field, so only a subclass's onReload can react to it.
     */
    protected void _LUA_setPaddingLeft(Object value) {
        this.model.paddingLeft = PNum.pnumWithObject(value);
        this.reload();
    }

    protected PNum _LUA_getPaddingRight() {
        return this.model.getPaddingRight();
    }

    protected void _LUA_setPaddingRight(Object value) {
        this.model.paddingRight = PNum.pnumWithObject(value);
        this.reload();
    }

    protected PNum _LUA_getPaddingTop() {
        return this.model.getPaddingTop();
    }

    protected void _LUA_setPaddingTop(Object value) {
        this.model.paddingTop = PNum.pnumWithObject(value);
        this.reload();
    }

    protected PNum _LUA_getPaddingBottom() {
        return this.model.getPaddingBottom();
    }

    protected void _LUA_setPaddingBottom(Object value) {
        this.model.paddingBottom = PNum.pnumWithObject(value);
        this.reload();
    }


    /**
     * Width, height and margin setters replace the PNum object, which doReload treats as a
     * geometry change whenever a new object comes back, so the parent re-lays out its children.
     */
    public void _LUA_setHeight(Object value) {
        this.model.height = PNum.pnumWithObject(value);
        this.reload();
    }

    public void _LUA_setWidth(Object value) {
        this.model.width = PNum.pnumWithObject(value);
        this.reload();
    }

    public void _LUA_setMarginTop(Object value) {
        this.model.marginTop = PNum.pnumWithObject(value);
        this.reload();
    }

    /**
     * Gives Lua the string "auto", the value with "%" appended for a percentage, or the plain
     * value; the three other margin getters follow the same rule.
     */
    public Object _LUA_getMarginTop() {
        PNum p = this.model.getMarginTop();
        return p.isAuto() ? "auto"
                : (p.isPercentage() ? p.value + "%" : p.value);
    }

    public void _LUA_setMarginRight(Object value) {
        this.model.marginRight = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginRight() {
        PNum p = this.model.getMarginRight();
        return p.isAuto() ? "auto"
                : (p.isPercentage() ? p.value + "%" : p.value);
    }

    public void _LUA_setMarginBottom(Object value) {
        this.model.marginBottom = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginBottom() {
        PNum p = this.model.getMarginBottom();
        return p.isAuto() ? "auto"
                : (p.isPercentage() ? p.value + "%" : p.value);
    }

    public void _LUA_setMarginLeft(Object value) {
        this.model.marginLeft = PNum.pnumWithObject(value);
        this.reload();
    }

    public Object _LUA_getMarginLeft() {
        PNum p = this.model.getMarginLeft();
        return p.isAuto() ? "auto"
                : (p.isPercentage() ? p.value + "%" : p.value);
    }

    public void setHidden(Boolean hid) {
        this.model.setHidden(hid);
        this.reload();
    }

    /**
     * A Float is used as it is; anything else goes through its string form, so Integer 1 becomes
     * 1.0 and a non-numeric value becomes NaN, which applyAlpha shows as opaque. A null value is
     * ignored.
     */
    protected void _LUA_setAlpha(Object value) {
        if (value != null) {
        	float alphaValue;
            if (value instanceof Float) {
            	alphaValue = ((Number) value).floatValue();
            } else {
            	alphaValue = NumberUtils.toFloat(value.toString(), Float.NaN);
            }
           
            this.model.setAlpha(alphaValue);
            this.reload();
        }
    }

    protected String _LUA_getMargin() {
        return this.model.margin;
    }

    /**
     * Parses the shorthand into the four margins and reloads; see parseMargin.
     */
    protected void _LUA_setMargin(String value) {
        this.parseMargin(value.toString());
    }

    protected String _LUA_getPadding() {
        return this.model.padding;
    }

    /**
     * Parsing the shorthand into the four paddings is left to model.setPadding.
     */
    protected void _LUA_setPadding(String value) {
        this.model.setPadding(value);
        this.reload();
    }


    protected boolean _LUA_getHidden() {
        return this.model.isHidden();
    }

    protected boolean _LUA_getTouchDisabled() {
        return this.model.isTouchDisabled();
    }

    /**
     * Calls setHasTouchDisabled(true) before storing the value, then reloads; doReload only syncs
     * the flag into stableModel.
     */
    protected void _LUA_setTouchDisabled(boolean touchDisabled) {
        this.model.setHasTouchDisabled(true);
        this.model.setTouchDisabled(touchDisabled);
        this.reload();
    }

    /**
     * Stored without a reload.
     */
    protected void _LUA_setOnchange(Object value) {
        this.model.setOnchange(value);
    }

    protected Object _LUA_getOnchange() {
        return this.model.getOnchange();
    }

    protected Object _LUA_getBackgroundColor() {
        return this.model.getBackgroundColor();

    }

    protected Object _LUA_getBackgroundGradient() {
        return this.model.getBackgroundGradient();
    }

    protected Object _LUA_getBackgroundImage() {
        return this.model.getBackgroundImage();
    }

    protected String _LUA_getBackgroundScale() {
        return this.model.getBackgroundScale();
    }

    protected String _LUA_getData() {
        return this.model.getData();
    }

    /**
     * Returns the measured, unscaled size from currentRect rather than the model's width spec; 0
     * before any rect exists.
     */
    protected float _LUA_getWidth() {
        return this.currentRect == null ? 0 : this.currentRect.width;
    }

    protected float _LUA_getHeight() {
        return this.currentRect == null ? 0 : this.currentRect.height;
    }

    protected void _LUA_setBackgroundColor(Object color) {
        this.model.setBackgroundColor(color);
        this.reload();
    }

    protected void _LUA_setBackgroundImage(Object image) {

        this.model.setBackgroundImage(image);
        this.reload();
    }

    protected void _LUA_setBackgroundGradient(Object gradient) {
        this.model.setBackgroundGradient(gradient);
        this.reload();
    }

    protected float _LUA_getBackgroundAlpha() {
        return this.model.getBackgroundAlpha();
    }

    protected void _LUA_setBackgroundAlpha(float backgroundAlpha) {
        this.model.setBackgroundAlpha(backgroundAlpha);
        this.reload();
    }

    protected void _LUA_setBackgroundScale(String backgroundScale) {
        this.model.setBackgroundScale(backgroundScale);
        this.reload();
    }

    /**
     * Matches the shorthand against UIModel.PATTERN_MARGIN_PADDING. Group 1 gives the top margin,
     * groups 6, 11 and 16 give right, bottom and left, each with a second argument to
     * pnumWithObject: top for right and bottom, right for left. A string that does not match
     * changes no margin but still reloads; an empty or null one does neither.
     */
    private void parseMargin(String margin) {
        if (StringUtils.isNotEmpty(margin)) {
            Matcher matcher = UIModel.PATTERN_MARGIN_PADDING.matcher(margin);
            if (matcher.matches()) {
                this.model.marginTop = PNum.pnumWithObject(matcher.group(1));
                this.model.marginRight = PNum.pnumWithObject(
                        matcher.group(6),
                        this.model.marginTop
                );
                this.model.marginBottom = PNum.pnumWithObject(
                        matcher.group(11),
                        this.model.marginTop
                );
                this.model.marginLeft = PNum.pnumWithObject(
                        matcher.group(16),
                        this.model.marginRight
                );

            }
            this.reload();
        }
    }

    /**
     * Listener for resumeLayout11's animation set: on end it lifts the suspension, clears any view
     * animation and posts a reload through reload().
     */
    public class CallBackAnimationListener implements Animator.AnimatorListener {
        Object endfunc;

        public CallBackAnimationListener(Object endfunc) {
            this.endfunc = endfunc;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            layoutSuspended = false;
            if (innerView() != null) {
                innerView().clearAnimation();
                reload();
            }
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationStart(Animator arg0) {
        }

    }

    /**
     * Listener for applyViewFrame's animation set: on end it records the target rect, applies it
     * for real through applyFrame, leaves animation mode (needAnim false, childAnmiTime 0) and
     * posts the widget's endfunc to the utilities handler, so the Lua callback runs after this
     * listener returns. Nothing happens if the view is gone by then.
     */
    public class CallBackAnimationChildListener implements Animator.AnimatorListener {
        ERect endRect;
        View view;

        public CallBackAnimationChildListener(ERect rect, View view) {
            this.view = view;

            this.endRect = rect;
        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {
            rect = this.endRect;
            if (innerView() != null) {
                innerView().clearAnimation();
                applyFrame(this.view, this.endRect);
                needAnim = false;
                childAnmiTime = 0;

                PageContainerActivity.utilsHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Reads the outer widget's endfunc when the posted task runs, not when the
                        // animation started.
                        if (endfunc != null && endfunc instanceof LuaFunction) {
                            ((LuaFunction) endfunc).executeWithoutReturnValue();
                        }
                        OSUtils.unref(endfunc);
                        endfunc = null;
                    }
                });

            }
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {
        }

        @Override
        public void onAnimationStart(Animator arg0) {
        }

    }

    /**
     * Raised when an image background was loaded or requested before currentRect existed;
     * applyViewFrame rebuilds the background on the next real frame change and lowers it.
     */
    private boolean needreflush = false;

    /**
     * Rebuilds the layers from the model, then composes them with reloadBackground. Asynchronous
     * image loads compose again from their callbacks, and reloaded[0] stops the final compose here
     * when a load has already finished during the call. For a String image the previous
     * imageDrawable stays in the stack until the callback replaces it.
     */
    protected void applyBackground(View view) {
        if(this.currentRect==null){
        	System.err.println("ERROR: currentRect is null");
        }
        final boolean reloaded[] = new boolean[1];
        // A border width, a border color or a positive corner radius switches to one
        // GradientDrawable that draws fill, stroke and rounded corners together.
        if (this.model.getBorderWidth() != null || this.model.getBorderColor() != null ||
                (!Float.isNaN(this.model.getCornerRadius()) && this.model.getCornerRadius() > 0)) {
            this.borderDrawable = new GradientDrawable();
            ScreenScale scale = this.pageSandbox.getAppSandbox().scale;
            float strokeWidth = 0;
            int strokeColor = 0;
            // Stroke width is 1 reference unit unless borderWidth is a fixed value. The stroke
            // color starts as the fill color, or 0 (transparent) without a fill, and borderColor
            // overrides it.
            if (this.model.getBorderWidth() != null && this.model.getBorderWidth().isFixedValue()) {
                strokeWidth = scale.getActualLength(this.model.getBorderWidth().value);
            } else {
                strokeWidth = scale.getActualLength(1f);
            }
            if (!Float.isNaN(this.model.getCornerRadius()) && this.model.getCornerRadius() > 0) {
                // The radius is also given to views implementing BorderInterFace, so they can
                // round their own content as well.
                if (this.innerView() instanceof BorderInterFace) {
                    ((BorderInterFace) this.innerView()).setCornerRadius(scale.getActualLength(this.model.getCornerRadius()));
                }
                this.borderDrawable.setCornerRadius(scale.getActualLength(this.model.getCornerRadius()));
            }

            if (this.model.backgroundColor != null) {
                int backgroundColor;
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    backgroundColor = ColorUtils.getColorFromObject(
                            this.model.backgroundColor, this.model.backgroundAlpha, this.getDefaultBackgroundColor());
                    strokeColor = backgroundColor;
                } else {
                    backgroundColor = ColorUtils.getColorFromObject(
                            this.model.backgroundColor, this.getDefaultBackgroundColor());
                    strokeColor = backgroundColor;
                }
                this.borderDrawable.setColor(backgroundColor);
            }
            if (this.model.getBorderColor() != null) {
                if (!Float.isNaN(this.model.getBorderAlpha())) {
                    strokeColor = ColorUtils.getColorFromObject(this.model.getBorderColor(),
                            this.model.getBorderAlpha(), this.getDefaultBackgroundColor());
                } else {
                    strokeColor = ColorUtils.getColorFromObject(
                            this.model.getBorderColor(), this.getDefaultBackgroundColor());
                }
            }
            this.borderDrawable.setStroke((int) strokeWidth, strokeColor);
        } else {
            this.borderDrawable = null;
        }
        // With a border drawable the fill is already inside it, so the plain ColorDrawable is made
        // only when there is no border.
        if (this.borderDrawable == null && this.model.backgroundColor != null) {
            if (!Float.isNaN(this.model.backgroundAlpha)) {
                this.colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(
                        this.model.backgroundColor, this.model.backgroundAlpha, this.getDefaultBackgroundColor()));
            } else {
                this.colorDrawable = new ColorDrawable(ColorUtils.getColorFromObject(
                        this.model.backgroundColor, this.getDefaultBackgroundColor()));
            }

        } else {
            this.colorDrawable = null;
        }
        // The gradient is built for the current rect in actual pixels, which is why a size change
        // in doReload rebuilds the background.
        if (this.model.backgroundGradient != null) {
            ERect rect = this.pageSandbox.getAppSandbox().scale.getActualRect(this.currentRect);
            this.gradientDrawable = GradientUtils.getGradientDrawableFromObject(this.model.backgroundGradient, rect);
        } else {
            this.gradientDrawable = null;
        }
        if (this.model.backgroundImage != null) {
            if (this.model.backgroundImage instanceof Bitmap) {
                // A Bitmap with no rect yet keeps whatever imageDrawable was there before.
                if (this.currentRect != null) {
                    this.imageDrawable = BitmapUtils.scaleImage((Bitmap) this.model.backgroundImage,
                            null, this.model.backgroundScale, (int) this.currentRect.width, (int) this.currentRect.height,
                            this.pageSandbox.getAppSandbox().scale);
                }

            } else if (this.model.backgroundImage instanceof Drawable) {
                // A Drawable is used as it is, with backgroundAlpha applied to it.
                this.imageDrawable = (Drawable) this.model.backgroundImage;
                if (!Float.isNaN(this.model.backgroundAlpha)) {
                    this.imageDrawable.setAlpha(ColorUtils.toNativeAlpha(this.model.backgroundAlpha));
                }
            } else if (this.model.backgroundImage instanceof LuaImage) {
                if (this.currentRect != null) {
                    LuaImage bg = (LuaImage) this.model.backgroundImage;
                    if (bg.bit != null) {
                        this.imageDrawable = BitmapUtils.scaleImage(bg.getImage(),
                                null, this.model.backgroundScale, (int) this.currentRect.width, (int) this.currentRect.height,
                                this.pageSandbox.getAppSandbox().scale);
                    } else {
                        // A LuaImage without a loaded bitmap is fetched asynchronously: on success
                        // it is scaled to currentRect and faded by backgroundAlpha, on failure the
                        // image layer is dropped, and either way the stack is composed again.
                        AppSandbox.loadImage(bg, new DrawableLoadListener() {
                            @Override
                            public void onSucceed(RealtimeDrawable data) {
                                if (pageSandbox != null && pageSandbox.getAppSandbox() != null) {
                                    ScreenScale screenScale = pageSandbox.getAppSandbox().scale;
                                    imageDrawable = BitmapUtils.scaleImage(data,
                                            model.backgroundScale, (int) currentRect.width, (int) currentRect.height,
                                            screenScale);
                                    if (!Float.isNaN(model.backgroundAlpha)) {
                                        imageDrawable.setAlpha(ColorUtils.toNativeAlpha(model.backgroundAlpha));
                                    }
                                    reloaded[0] = true;
                                    reloadBackground(innerView());
                                }

                            }

                            @Override
                            public void onFailed() {
                                imageDrawable = null;
                                reloaded[0] = true;
                                reloadBackground(innerView());
                            }
                        });
                    }

                } else {
                    // No rect to scale to yet; the next real frame change in applyViewFrame
                    // retries.
                    needreflush = true;
                }
            } else if (this.model.backgroundImage instanceof String) {
                // A String is loaded through the app sandbox on every rebuild; without a rect when
                // it arrives the image layer is dropped and needreflush retries later.
                final ScreenScale screenScale = this.pageSandbox.getAppSandbox().scale;
                this.pageSandbox.getAppSandbox().loadImage((String) this.model.backgroundImage, new DrawableLoadListener() {
                    @Override
                    public void onSucceed(final RealtimeDrawable data) {
                        if (currentRect != null) {
                            imageDrawable = BitmapUtils.scaleImage(data,
                                    model.backgroundScale, (int) currentRect.width, (int) currentRect.height,
                                    screenScale);
                        } else {
                            imageDrawable = null;
                            needreflush = true;
                        }
                        reloaded[0] = true;
                        reloadBackground(innerView());
                    }

                    @Override
                    public void onFailed() {
                        imageDrawable = null;
                        reloaded[0] = true;
                        reloadBackground(innerView());
                    }
                });
            } else {
                this.imageDrawable = null;
            }
        } else {
            this.imageDrawable = null;
        }
        // Compose now unless a load callback already did during this call.
        if (!reloaded[0]) {
            this.reloadBackground(this.innerView());
        }
    }

    /**
     * Stacks the layers bottom to top as color, gradient, image, border, so the border outline is
     * drawn over the image; backgroundAlpha, when set, is also applied to the whole LayerDrawable.
     * An empty list still gives an empty LayerDrawable, which replaces the old background.
     */
    protected void reloadBackground(View view) {
        ArrayList<Drawable> list = new ArrayList<Drawable>(3);
        if (this.colorDrawable != null)
            list.add(this.colorDrawable);
        if (this.gradientDrawable != null)
            list.add(this.gradientDrawable);
        if (this.imageDrawable != null)
            list.add(this.imageDrawable);
        if (this.borderDrawable != null)
            list.add(this.borderDrawable);

        LayerDrawable drawable = new LayerDrawable(list.toArray(new Drawable[list.size()]));
        if (!Float.isNaN(this.model.backgroundAlpha)) {
            drawable.setAlpha(ColorUtils.toNativeAlpha(this.model.backgroundAlpha));
        }
        if (view != null) {
            view.setBackgroundDrawable(drawable);
        } else {
        	System.out.println("reloadBackground on empty view.");
        }
    }

    /**
     * Default color argument passed to ColorUtils when building fill and stroke colors; subclasses
     * can override it.
     */
    protected int getDefaultBackgroundColor() {
        return 0;
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap sized from the last applied rect, truncated to
     * int; a frame must have been applied, and a zero width or height makes Bitmap.createBitmap
     * throw.
     */
    @Override
    public LuaImage getSnapshot() {
        View view = this.innerView();
        if (view == null)
            return null;
        Bitmap bitmap = Bitmap.createBitmap((int) this.rect.width, (int) this.rect.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return LuaImage.create(bitmap);
    }

    /**
     * Same result as getSnapshot.
     */
    @Override
    public LuaImage getContentSnapshot() {
        return this.getSnapshot();
    }

    @Override
    public void onRemove() {
    }
}
