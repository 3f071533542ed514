/*
 * Turns a view model and its subitems into a container widget whose child widgets are held in
 * subitems and whose views sit in one EOSLayout. Lifecycle, data-provider, layout and reset calls
 * run on this widget and then on each child in list order. The read side of lock guards iteration
 * over subitems, and the write side guards adds and removes. Children join through addWidget,
 * either from the model in the constructor or from Lua maps. Removals leave subitems under the
 * write lock, and their views are detached later in a runnable posted with
 * RuntimeContext.runOnUiThread. measureRect lays children out inside the padding, can wrap them in
 * flow rows or columns, and with visible overflow grows its own rect to hold them.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.PNum;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;

public class ViewWidget<T extends ViewModel> 
extends AbstractUIWidget<T> 
implements ViewWidgetDelegate
{
	/**
	 * Either passed to the constructor or built in onCreateView. It is set to null by onDestroy.
	 */
	protected EOSLayout view;
	/**
	 * Child widgets in list order. onCreateView adds their views in this order, and addChildMap_at
	 * keeps the list index and the view index the same. onDestroy sets it to null.
	 */
	protected List<AbstractUIWidget<?>>  	subitems;
	/**
	 * Written by each measureRect pass: the rect inside the padding, in this widget's coordinates.
	 * Children added later are measured against its size.
	 */
	protected ERect			  		    contentRect;
	/**
	 * Taken from the app sandbox in onCreateView. Touch coordinates are passed to Lua in reference
	 * units through getRefLength.
	 */
	protected ScreenScale 				scale;
	/**
	 * Prefix for the pointer ids of the gesture in progress. An empty string means no gesture is
	 * open. A down sets it and any up clears it.
	 */
	protected String					event_id = "";
	
	/**
	 * A fair read/write lock. Code that iterates subitems holds the read side, so adds and removes
	 * wait on the write side until the iteration ends.
	 */
	ReadWriteLock lock;

	public ViewWidget(T model,EOSLayout view,PageSandbox pageSandbox)
	{
		super(model,pageSandbox);
		this.view = view;
		this.subitems = Collections.synchronizedList(new ArrayList<AbstractUIWidget<?>>(2));
		
		// Must exist before createSubItems runs, because addWidget takes its write lock.
		lock = new ReentrantReadWriteLock(true);
		
		createSubItems();
		this.pageSandbox = pageSandbox;
		
	}
	
	/**
	 * No view is given here, so onCreateView builds one.
	 */
	public ViewWidget(T model, PageSandbox pageSandbox)
	{
		this(model, null, pageSandbox);
	}
	
	/**
	 * Builds an XML-like tag from the attributes that fillSelfMap puts in the map, in HashMap
	 * order. It nests each child's getXml, or closes itself when there are no children. Example:
	 * qName "view", map {id=a} and no children give <view id="a" />.
	 */
	@Override
	public String getXml() 
	{
		HashMap<String,Object> map = new HashMap<String,Object>();
		this.model.fillSelfMap(map);
		StringBuilder buffer = new StringBuilder();
		buffer.append("<").append(this.model.qName);
		for(Map.Entry<String,Object> entry : map.entrySet())
		{
			buffer.append(String.format(" %s=\"%s\"", entry.getKey(),entry.getValue()));
		}
		if(this.subitems.size() != 0)
		{
			buffer.append(" >");
			for(AbstractUIWidget<?> widget : this.subitems)
			{
				buffer.append(widget.getXml());
			}
			buffer.append(String.format("</%s>",this.model.qName));
		} else
			buffer.append(" />");
		
		return buffer.toString();
	}

	/**
	 * Gives Lua the full model map from fillMap plus a "subitems" list. Each entry in that list is
	 * the same kind of map for a child, built recursively.
	 */
	@Override
	public Object _LUA_getModel() 
	{
		HashMap<String,Object> map = new HashMap<String,Object>();
		this.model.fillMap(map);
		ArrayList<Object> list = new ArrayList<Object>();
		for(AbstractUIWidget<?> widget : this.subitems) {
			list.add(widget._LUA_getModel());
		}
		map.put("subitems", list);
		
		return map;
	}
	
	/**
	 * Runs super first, then recurses into the children. reset and doResetBeforeDataProvider below
	 * follow the same order.
	 */
	@Override
	public void mark()
	{
		super.mark();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.mark();
		}
	}
	
	@Override
	public void reset() 
	{
		super.reset();
		
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.reset();
		}
	}
	
	@Override
	public void doResetBeforeDataProvider() 
	{
		super.doResetBeforeDataProvider();
		
		for(AbstractUIWidget<?> widget : this.subitems)
		{
			widget.doResetBeforeDataProvider();
		}
	}
	
	@Override
	public View innerView() 
	{
		return this.view;
	}
	
	/**
	 * Children receive the same provider only when this widget is not hidden. A hidden container
	 * leaves its children's data unchanged.
	 */
	@Override
	public void setDataProvider(Map<?,?> dataProvider) 
	{
		super.setDataProvider(dataProvider);
		
		if(!this.model.hidden) 
		{
			for(AbstractUIWidget<?> widget : this.subitems) 
			{
				widget.setDataProvider(dataProvider);
			}
		}
	}
	
	/**
	 * Set by reLayoutChildren when layout is suspended. onReload then runs the deferred doLayout,
	 * and doLayout clears the flag.
	 */
	protected boolean needReLayout;
	
	@Override
	protected void onReload() 
	{
		if(this.needReLayout) 
		{
			doLayout();
		}
		
	}
	
	/**
	 * Builds one widget per model subitem through the factory. Items for which the factory returns
	 * null are skipped, so subitems can be shorter than the model's list.
	 */
	private void createSubItems()
	{
		List<UIModel> items = model.getSubitems();
		for(UIModel item : items) {
			AbstractUIWidget<?> widget = WidgetFactory.createWidget(item, pageSandbox);
 			if(widget != null) {
 				addWidget(widget);
			}
		}
	}
	
	/**
	 * Makes the view if none was passed in. Without a page sandbox or app sandbox it returns
	 * early, before scale is set, before child views exist and before any touch listener is
	 * installed.
	 */
	@Override
	protected void onCreateView(Context context) 
	{
		if(this.view == null) {
			this.view = new EOSLayout(context) {

				// Children always receive the event through super, and their result is ignored.
				// The return value is true unless the model has a touchDisabled setting that is
				// true.
				@Override
				public boolean dispatchTouchEvent(MotionEvent ev) {
					super.dispatchTouchEvent(ev);
					boolean consumed = true;
					if(ViewWidget.this.model.isHasTouchDisabled())
						consumed = !ViewWidget.this.model.isTouchDisabled();
					return consumed;
				}
				
			};
		}
		
		PageSandbox pageSandbox = this.pageSandbox;
		if(pageSandbox == null) {
			return;
		}
		
		if(pageSandbox.getAppSandbox() != null)
			this.scale = pageSandbox.getAppSandbox().scale;
		else
			return;
		
		// The container draws nothing itself; only its children are drawn.
		this.view.setWillNotDraw(true);
		this.view.setAlwaysDrawnWithCacheEnabled(true);
		this.view.setClipChildren(true);
		
		this.view.setFocusable(true);
		this.view.setFocusableInTouchMode(true);
		
		// Child views are created and added while the read lock is held, so no add or remove
		// changes the list partway through.
		lock.readLock().lock();
		List<AbstractUIWidget<?>> list = new ArrayList<AbstractUIWidget<?>>(this.subitems);
		for(AbstractUIWidget<?> widget : list) 
		{
			widget.createView();
			this.view.addView(widget.innerView());
		}
		lock.readLock().unlock();

		// Whether the listener is installed is decided once, from touchDisabled at this moment.
		// Changing that flag later does not add or remove the listener.
		if(!this.model.touchDisabled) {
		view.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// The action is masked so that the pointer-index bits in ACTION_POINTER_DOWN and
				// ACTION_POINTER_UP do not stop the cases from matching.
				int action = event.getAction();
				switch(action & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP :
				case MotionEvent.ACTION_POINTER_UP :{
					// An up with no open gesture, such as one whose down was never seen, calls
					// nothing.
					if("".equals(event_id)){
						break;
					}
					// Lua receives the widget first, then one map per pointer with id, x and y.
					// For example, with event_id "A" and two pointers the ids are "A0" and "A1". A
					// pointer that is lifting is still counted.
					if(model.ontouchup != null && model.ontouchup instanceof LuaFunction) {
						LuaFunction func = (LuaFunction)model.ontouchup;
						int n = event.getPointerCount();
						Object[] objs = new Object[n+1];
						n = objs.length;
						objs[0] = ViewWidget.this;
						for(int f = 1; f < n; f++) {
							HashMap<String, Object> obj = new HashMap<String, Object>();
							obj.put("id", event_id + (f - 1));
							obj.put("x",scale.getRefLength(event.getX(f-1)));
							obj.put("y",scale.getRefLength(event.getY(f-1)));
							objs[f] = obj;
						}
						func.executeWithReturnValuesArrayArguments(false, objs);
					}
					// Cleared on every up, including a pointer up while other fingers stay down.
					// Moves after that are skipped until the next down.
					event_id = "";
					break;
				}
					
				case MotionEvent.ACTION_DOWN :
				case MotionEvent.ACTION_POINTER_DOWN : {
					// a new gesture gets its own id prefix for the pointer ids
					if("".equals(event_id)) {
						event_id = Math.random()*1000 + "_id";
					}
					// Unlike up and move, the down handler runs whether or not event_id was empty
					// before, since it is set just above.
					if(model.ontouchdown != null && model.ontouchdown instanceof LuaFunction) {
						int n = event.getPointerCount();
						Object[] objs = new Object[n+1];
						n = objs.length;
						objs[0] = ViewWidget.this;
						for(int f = 1; f < n; f++) {
							HashMap<String, Object> obj = new HashMap<String, Object>();
							obj.put("id", event_id + (f - 1));
							obj.put("x",scale.getRefLength(event.getX(f-1)));
							obj.put("y",scale.getRefLength(event.getY(f-1)));
							objs[f] = obj;
						}
						((LuaFunction)model.ontouchdown).executeWithReturnValuesArrayArguments(false, objs);
					}
					break;
				}
					
				// A move with no open gesture is ignored.
				case MotionEvent.ACTION_MOVE :{
					if("".equals(event_id)) {
						break;
					}
					if(model.ontouchmove != null && model.ontouchmove instanceof LuaFunction) {
						LuaFunction func = (LuaFunction)model.ontouchmove;
						int n = event.getPointerCount();
						Object[] objs = new Object[n+1];
						n = objs.length;
						objs[0] = ViewWidget.this;
						for(int f = 1; f < n; f++) {
							HashMap<String, Object> obj = new HashMap<String, Object>();
							obj.put("id", event_id + (f - 1));
							obj.put("x",scale.getRefLength(event.getX(f-1)));
							obj.put("y",scale.getRefLength(event.getY(f-1)));
							objs[f] = obj;
						}
						func.executeWithReturnValuesArrayArguments(false, objs);
					}
					break;
				}
				default :
					break;
				}
				// Returns true for every action, so this view keeps receiving the rest of the
				// gesture.
				return true;
			}
			
		});
		}
	}
	
	/**
	 * Only a LuaFunction replaces the handler; null or any other value leaves the current one. The
	 * listener reads these fields at event time, so a new handler takes effect on the next event.
	 */
	public void _LUA_setOntouchdown(Object fun) {
		if(fun instanceof LuaFunction) {
			model.ontouchdown = fun;
		}
	}
	
	public void _LUA_setOntouchup(Object fun) {
		if(fun instanceof LuaFunction) {
			model.ontouchup = fun;
		}
	}
	
	public void _LUA_setOntouchmove(Object fun) {
		if(fun instanceof LuaFunction) {
			model.ontouchmove = fun;
		}
	}

	/**
	 * Runs the callback on this widget, then on each child under the read lock. onFront and
	 * onBackend follow the same pattern.
	 */
	@Override
	protected void onCreated() 
	{
		super.onCreated();
		
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.onCreated();
		}
		lock.readLock().unlock();
	}

	/**
	 * Destroys this widget, then each child, then detaches all child views. It leaves both view
	 * and subitems null, so no call that reads subitems may follow it.
	 */
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.onDestroy();
		}
		lock.readLock().unlock();
		
		if(this.view != null) {
			this.view.removeAllViews();
		}
		
		this.view = null;
		this.subitems.clear();
		this.subitems = null;
	}
	
	@Override
	public void onFront() 
	{
		super.onFront();
		
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.onFront();
		}
		lock.readLock().unlock();
	}


	@Override
	public void onBackend() 
	{
		super.onBackend();
		
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.onBackend();
		}
		lock.readLock().unlock();
	}

	/**
	 * The parent is set and any suspended layout is passed on before the child enters the list. A
	 * child added during a suspension therefore waits for resume like its siblings. No view is
	 * created here.
	 */
	public void addWidget(AbstractUIWidget<?> widget) 
	{
		widget.setParent(this);
		if(this.isLayoutSuspended()) {
			widget.suspendLayout();
		}
		
		lock.writeLock().lock();
		this.subitems.add(widget);
		lock.writeLock().unlock();
	}
	
	/**
	 * idx must lie between 0 and the current size. Otherwise List.add throws, after setParent and
	 * suspendLayout have already run.
	 */
	private void addWidget(AbstractUIWidget<?> widget, int idx) 
	{
		widget.setParent(this);
		if(this.isLayoutSuspended()) {
			widget.suspendLayout();
		}
		
		lock.writeLock().lock();
		this.subitems.add(idx, widget);
		lock.writeLock().unlock();
	}
	
	@Override
	public void resumeLayout(Object time) 
	{
		// count is read under the lock, so a child removed meanwhile cannot make get(i) go past
		// the end.
		lock.readLock().lock();
		int count = this.subitems.size();
		for(int i = 0;i < count;i++)
		{
			AbstractUIWidget<? extends UIModel> widget = this.subitems.get(i);
			widget.resumeLayout(time);
		}
    	lock.readLock().unlock();
		// This widget resumes after its children, so their layout is settled first. The other two
		// resumeLayout overloads use the same order.
		super.resumeLayout(time);
	}
	
	@Override
	public void resumeLayout(Object time, Object endfunc) {
		
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) {
			widget.resumeLayout(time, endfunc);
		}
    	lock.readLock().unlock();
		super.resumeLayout(time, endfunc);
	}
	
	@Override
	public void resumeLayout() 
	{
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			widget.resumeLayout();
		}
    	lock.readLock().unlock();
		super.resumeLayout();
	}
	
	/**
	 * Suspends this widget first, then only the children not already suspended, and then sets
	 * needAnim.
	 */
	@Override
	public void suspendLayout() 
	{
		super.suspendLayout();
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			if(!widget.isLayoutSuspended()) {
				widget.suspendLayout();
			}
		}
    	lock.readLock().unlock();
		this.needAnim = true;
	}
	
	/**
	 * Suspended children keep their old rect; this widget's own rect is applied after the
	 * children's.
	 */
	@Override
	public void reloadRect() 
	{
		lock.readLock().lock();
		for(AbstractUIWidget<?> widget : this.subitems) 
		{
			if(!widget.isLayoutSuspended()) {
				widget.reloadRect();
			}
		}
    	lock.readLock().unlock();
		super.reloadRect();
	}
	
	/**
	 * Runs only once both a parent content size and a current rect exist. It keeps the current
	 * origin, takes the newly measured size, then applies rects down the tree. needReLayout is
	 * cleared even when the measure is skipped.
	 */
	protected void doLayout() 
	{
		if(this.lastParentContentSize != null && this.currentRect != null) 
		{
			ERect expectedRect = measureRect(this.lastParentContentSize);
			ESize expectedSize = expectedRect.getSize();
			this.currentRect.setSize(expectedSize);
			reloadRect();
		}
		
		this.needReLayout = false;
	}
	
	public void removeAllChildren() 
	{
		// The copy is taken under the write lock. The UI-thread step below detaches views from
		// this snapshot after subitems is already empty.
		lock.writeLock().lock();
		final List<AbstractUIWidget<?>> items = new ArrayList<AbstractUIWidget<?>>(this.subitems);
		// The loop runs from the end so that removing by index does not shift entries not yet
		// visited. onRemove runs here, under the lock and off the UI thread.
		for(int i = this.subitems.size() - 1 ;i >=0;i--){
			AbstractUIWidget<?> w = this.subitems.get(i);
			w.onRemove();
			this.subitems.remove(i);
		}
		lock.writeLock().unlock();
		
	    RuntimeContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				for(int i = items.size() - 1 ;i >=0;i--){
					AbstractUIWidget<?> w = items.get(i);
					if(w.innerView() != null && w.innerView().getParent() != null)
						((ViewGroup)w.innerView().getParent()).removeView(w.innerView());
					items.remove(i);
				}
				reLayoutChildren();
			}
	    	
	    });
	}
	
	
	/**
	 * Measures this widget through super, then places every child inside the padding. Top and
	 * bottom padding use the parent height; left and right use the parent width. Example: a
	 * 300x200 total rect with padding 10 on each side gives a contentRect of (10,10,280,180).
	 */
	@Override
	public ERect measureRect(ESize parentContentSize) 
	{
		ERect totalRect = super.measureRect(parentContentSize);
		final float parentWidth = parentContentSize.width;
		final float parentHeight = parentContentSize.height;
		final float paddingTop = this.model.paddingTop.getValue(parentHeight, 0);
		final float paddingRight = this.model.paddingRight.getValue(parentWidth, 0);
		final float paddingBottom = this.model.paddingBottom.getValue(parentHeight, 0);
		final float paddingLeft = this.model.paddingLeft.getValue(parentWidth, 0);
		// A one-element array, so the runnable can report that visible overflow grew totalRect.
		final boolean[] needMeasureAgain = new boolean[1];
		
		// Run in place, not posted. It runs once, then a second time if the first pass grew
		// totalRect, so children are measured against the larger content rect.
		Runnable measure = new Runnable()
		{

			@Override
			public void run() {
				contentRect = new ERect(paddingLeft, paddingTop, 
						totalRect.width - paddingLeft  - paddingRight,
						totalRect.height - paddingTop  - paddingBottom);
				
				// Starts fresh on each pass and is shared by all children in that pass.
				float[] cursor = new float[3];
				lock.readLock().lock();
				int count = subitems.size();
				for(int i = 0;i < count ; i++) 
				{
					AbstractUIWidget<?> widget = subitems.get(i);
					ERect expectedRect = widget.measureRect(contentRect.getSize());
					// Hidden children are not flowed and do not move the cursor; they keep their
					// measured position.
					if (!widget.model.isHidden() && (model.getLayout() == ViewModel.LayoutType.LayoutTypeFlowX
							|| model.getLayout() == ViewModel.LayoutType.LayoutTypeFlowY)) {
						flow(expectedRect, widget.model, cursor);
					}
					// Flowing happens before this offset. Child rects therefore end up in this
					// widget's coordinates, padding included.
					expectedRect.offset(contentRect.x, contentRect.y);
					widget.currentRect = expectedRect;
					
					// with visible overflow the total rect grows to hold visible children and their margins
					if (!widget.model.isHidden() && model.overflow == ViewModel.OverflowType.OverflowTypeVisible) 
					{
						// Moved by the total rect's origin into the same coordinates as totalRect
						// before the union. Null or auto margins add nothing.
						ERect expectedRectWithMargin = expectedRect.offsetCopy(totalRect.x, totalRect.y);
						PNum marginLeft = widget.model.marginLeft;
						PNum marginRight = widget.model.marginRight;
						PNum marginTop = widget.model.marginTop;
						PNum marginBottom = widget.model.marginBottom;
						
						if (marginLeft.isNotNull() && !marginLeft.isAuto()) 
						{
							expectedRectWithMargin.x -= marginLeft.getValue(contentRect.width);
							expectedRectWithMargin.width += marginLeft.getValue(contentRect.width);
						}
						
						if (marginRight.isNotNull() && !marginRight.isAuto()) 
						{
							expectedRectWithMargin.width += marginRight.getValue(contentRect.width);
						}
						
						if (marginTop.isNotNull() && !marginTop.isAuto()) 
						{
							expectedRectWithMargin.y -= marginTop.getValue(contentRect.height);
							expectedRectWithMargin.height += marginTop.getValue(contentRect.height);
						}
						
						if (marginBottom.isNotNull() && !marginBottom.isAuto()) 
						{
							expectedRectWithMargin.height += marginBottom.getValue(contentRect.height);
						}
						
						// Only growth from visible, non-hidden children can change totalRect, and
						// any change asks for a second pass.
						ERect newTotalRect = totalRect.union(expectedRectWithMargin);
						if (!newTotalRect.equals(totalRect)) {
							totalRect.setRect(newTotalRect);
							needMeasureAgain[0] = true;
						}
					}
				}
				lock.readLock().unlock();
		
			}};
		measure.run();
		
		// A snapshot of the first pass. If the second pass grows totalRect again, the error below
		// is logged, but the grown rect is still returned.
		ERect resultRect = new ERect(totalRect);
		if (needMeasureAgain[0]) 
		{
			measure.run();
		}
		
		if(!resultRect.equals(totalRect)) {
			Log.e(TAG, "error on layout auto resize, please check your layout.");
		}
		
		return totalRect;
	}
	
	/**
	 * Places a child of a flow layout after the one before it: flow-x fills a row left to right and
	 * starts the next row below the deepest child when a child would pass the right edge; flow-y
	 * fills columns top to bottom the same way. The cursor holds the position along the row or
	 * column, where the row or column starts, and its depth so far.
	 */
	private void flow(ERect rect, UIModel child, float[] cursor) {
		boolean flowX = model.getLayout() == ViewModel.LayoutType.LayoutTypeFlowX;
		float right = rect.x + rect.width + child.marginRight.getValue(contentRect.width, 0);
		float bottom = rect.y + rect.height + child.marginBottom.getValue(contentRect.height, 0);
		// Includes the child's own measured x or y, so an offset child takes up more room in its
		// row or column.
		float along = flowX ? right : bottom;
		// The first child of a row never wraps, even if it is too wide. Example for flow-x:
		// contentRect width 100, cursor [60,0,30], child x 0, width 50, no margin. Then along is
		// 50, and 60+50>100 wraps the row. The cursor becomes [0,30,0], the rect moves to (0,30),
		// and the cursor ends as [50,30,the child's bottom].
		if (cursor[0] > 0 && cursor[0] + along > (flowX ? contentRect.width : contentRect.height)) {
			cursor[0] = 0;
			cursor[1] += cursor[2];
			cursor[2] = 0;
		}
		if (flowX) {
			rect.offset(cursor[0], cursor[1]);
		} else {
			rect.offset(cursor[1], cursor[0]);
		}
		cursor[0] += along;
		cursor[2] = Math.max(cursor[2], flowX ? bottom : right);
	}

	/**
	 * Defers layout while this widget or its parent is suspended; onReload performs it later.
	 * Otherwise it lays out at once.
	 */
	@Override
	public void reLayoutChildren()
	{
		boolean suspended = isLayoutSuspended() || (getParent() != null && getParent().isLayoutSuspended());
		
		if (suspended) 
		{
			this.layoutDirty = true;
			this.needReLayout = true;
		} else 
		{
			doLayout();
		}
	}

	/**
	 * Returns the live synchronized list, not a copy. listChildren returns the same list.
	 */
	public List<AbstractUIWidget<?>> getSubitems() {
		return subitems;
	}
	
	/**
	 * Works on the model's UIModel list, not on widgets.
	 */
	public List<UIModel> _lua_getSubitems(){
		Log.i("i", "------------------------:subitems进来");
		return model.getSubitems();
	}
	
	/**
	 * Appends each model through addSubItem. No widget or view is created here.
	 */
	public void _lua_setSubitems(List<UIModel> subitems){
		Log.i("i", "------------------------:set subitems进来");
		for(UIModel uiModel : subitems){
			model.addSubItem(uiModel);
		}
	}



	/**
	 * Only a Map creates a child, inserted at idx; any other argument returns null.
	 */
	@Override
	public Delegate addChild(Object t, int idx) {
		Delegate ret = null;
		if(t instanceof Map){
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)t;
			ret = addChildMap_at(map,idx);
		}else if(t instanceof AbstractUIWidget) {
			
		}
		return ret;
	}
	
	@Override
	public Delegate addChild_at(Object t, int idx) {
		return addChild(t,idx);
	}
	
	/**
	 * Parses the JSON into a map, then follows the same path as addChildMap_at.
	 */
	public Delegate addChildJSON_at(String jsonString, int idx)
	{
		Map<String,Object> map = JSONUtil.toHashMap(jsonString);
		return addChildMap_at(map,idx);
	}

	/**
	 * Finds the first child whose item id matches and drops it from subitems. Then, on the UI
	 * thread, it calls onRemove, detaches the view, destroys the child and asks this widget's
	 * parent, not this widget, to lay out its children again. A null or empty id does nothing.
	 */
	@Override
	@Deprecated
	public void removeChildById(String wid){
		if(StringUtils.isEmpty(wid))
			return;
		// Held in an array so the posted runnable can reach the found child and clear it
		// afterwards.
		final AbstractUIWidget<?>[] widget = new AbstractUIWidget[1];
		List<AbstractUIWidget<?>> items = this.getSubitems();
		lock.readLock().lock();
		int n = items.size();
		for(int i =0;i < n;i++){
			AbstractUIWidget<?> w = items.get(i);
			UIModel model = w.model;
			if(model != null && StringUtils.equals(model.getItemId(), wid)){
				widget[0] = w;
				break;
			}
		}
		lock.readLock().unlock();
		if(widget[0] != null){
			lock.writeLock().lock();
			items.remove(widget[0]);
			lock.writeLock().unlock();
		    RuntimeContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					View innerView = widget[0].innerView();
					widget[0].onRemove();
					((ViewGroup)innerView.getParent()).removeView(innerView);
					widget[0].onDestroy();
					
					if(getParent() != null)
					{
						((ViewWidget<?>)getParent()).reLayoutChildren();
					}
					widget[0] = null;
				}
		    	
		    });
		}
	}

	/**
	 * Delegates to the model. Visible overflow makes measureRect grow to fit children and their
	 * margins.
	 */
	public ViewModel.OverflowType getOverflow() {
		return this.model.getOverflow();
	}

	public void setOverflow(ViewModel.OverflowType overflow) {
		this.model.setOverflow(overflow);
	}
	
	/**
	 * Returns at once when there are no children. Unlike removeAllChildren, onRemove runs on the
	 * UI thread after each view is detached, and no child is destroyed.
	 */
	@Override
	public void _LUA_removeAllChildren() {
		if(subitems.isEmpty()){
			return;
		}
		lock.writeLock().lock();
		final List<AbstractUIWidget<?>> items = new ArrayList<AbstractUIWidget<?>>(this.subitems);
		for(int i = this.subitems.size() - 1 ;i >=0;i--){
			this.subitems.remove(i);
		}
		lock.writeLock().unlock();
	    RuntimeContext.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				for(int i = items.size() - 1 ;i >=0;i--){
					AbstractUIWidget<?> w = items.get(i);
					if(w.innerView() != null && w.innerView().getParent() != null)
						((ViewGroup)w.innerView().getParent()).removeView(w.innerView());
					w.onRemove();
					items.remove(i);
				}
				reLayoutChildren();
			}
	    	
	    });
	}
	
	/**
	 * Accepts the child widget itself, compared by identity, or its item id; anything else is
	 * ignored. A match leaves subitems first. onRemove, the view detach and the relayout follow on
	 * the UI thread.
	 */
	@Override
	public void removeChild(Object t){
		if(t == null){
			return;
		}
		final AbstractUIWidget<?>[] widget = new AbstractUIWidget[1];
		if(t instanceof AbstractUIWidget){
			AbstractUIWidget<?> childWidget = (AbstractUIWidget<?>)t;
			lock.readLock().lock();
			for(AbstractUIWidget<?> w : this.subitems){
				if(childWidget == w){
					widget[0] = w;
					break;
				}
			}
			lock.readLock().unlock();
		}else if(t instanceof String){
			String childId = (String)t;
			lock.readLock().lock();
			for(AbstractUIWidget<?> w : this.subitems){
				UIModel model = w.model;
				if(model != null && StringUtils.equals(childId, model.getItemId())){
					widget[0] = w;
					break;
				}
			}
			lock.readLock().unlock();
		}
		final AbstractUIWidget<?> foundWidget = widget[0];
		if(foundWidget != null){
			lock.writeLock().lock();
			this.subitems.remove(widget[0]);
			lock.writeLock().unlock();
		    RuntimeContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					foundWidget.onRemove();
					// a child that never got a view has none to detach
					if(foundWidget.innerView() != null && foundWidget.innerView().getParent() != null)
						((ViewGroup)foundWidget.innerView().getParent()).removeView(foundWidget.innerView());
					reLayoutChildren();
				}
		    	
		    });
		}
	}
	
	/**
	 * Only the upper bound of idx is checked. A negative idx reaches List.remove, which throws.
	 */
	@Override
	public void removeChildAt(int idx){
		if(this.subitems.size() > idx){
			lock.writeLock().lock();
			final AbstractUIWidget<?> w = this.subitems.remove(idx);
			lock.writeLock().unlock();
		    RuntimeContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					w.onRemove();
					if(w.innerView() != null && w.innerView().getParent() != null)
						((ViewGroup)w.innerView().getParent()).removeView(w.innerView());
					reLayoutChildren();
				}
		    	
		    });
		}
	}
	
	@Override
	public List<AbstractUIWidget<?>> listChildren(){
		return this.subitems;
	}

	/**
	 * Only a Map creates a child, appended at the end; any other argument returns null.
	 */
	@Override
	public Delegate addChild(Object t) 
	{
		Delegate ret = null;
		if(t instanceof Map){
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)t;
			ret = addChildMap(map);
		}else if(t instanceof AbstractUIWidget) {
			
		}
		return ret;
	}
	
	/**
	 * Builds a model from the parsed map, creates its widget and inserts it into subitems at idx.
	 * The widget is returned before its view exists. The posted step measures it, creates and
	 * places its view at the same index in the view, and relays out the children.
	 */
	private Delegate addChildMap_at(Map<String,Object> map, final int idx) 
	{
		AbstractUIWidget<?> w = null;
		if(map == null){
			return w;
		}
		UIModel model = WidgetFactory.createModel(ModelDataFactory.parse(map));
		w = WidgetFactory.createWidget(model,this.getPageSandbox());
		if(w != null){
			final AbstractUIWidget<?> newWidget = w;
			addWidget(w,idx);
			
			RuntimeContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Relies on contentRect from an earlier measureRect.
					ERect rect = newWidget.measureRect(contentRect.getSize());
					newWidget.currentRect = rect;
					newWidget.createView();
					newWidget.reloadRect();
					// Detaches the view from any old parent first, because a view can have only
					// one parent.
					if(newWidget.innerView().getParent() != null)
					{
						ViewGroup vg = (ViewGroup)newWidget.innerView().getParent();
						vg.removeView(newWidget.innerView());
					}
					view.addView(newWidget.innerView(),idx);
					reLayoutChildren();
				}
		    	
		    });
		}
		return w;
	}
	
	
	@UIThread
	public Delegate addChildMap(Map<String,Object> map) 
	{
		// Returns null for a null map or when the factory makes no widget. Otherwise the widget is
		// appended, and its view is built here or posted.
		AbstractUIWidget<?> w = null;
		if(map == null){
			return w;
		}
		UIModel model = WidgetFactory.createModel(ModelDataFactory.parse(map));
		w = WidgetFactory.createWidget(model,this.pageSandbox);
		
		if(w != null){
			addWidget(w);
			// Off the main thread the view work is posted and skipped if this widget has no view
			// by then. On the main thread it runs inline, if this widget has a view.
			if(!RuntimeContext.isMainThread()){
				final AbstractUIWidget<?> newWidget = w;
			    RuntimeContext.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						if(view != null){
							ERect rect = newWidget.measureRect(contentRect.getSize());
							newWidget.currentRect = rect;
							newWidget.createView();
							newWidget.reloadRect();
							if(newWidget.innerView().getParent() != null)
							{
								ViewGroup vg = (ViewGroup)newWidget.innerView().getParent();
								vg.removeView(newWidget.innerView());
							}
							view.addView(newWidget.innerView());
							reLayoutChildren();
						}
					}
			    	
			    });
			}else if(view != null){
				ERect rect = w.measureRect(this.contentRect.getSize());
				w.currentRect = rect;
				w.createView();
				w.reloadRect();
				if(w.innerView().getParent() != null)
				{
					ViewGroup vg = (ViewGroup)w.innerView().getParent();
					vg.removeView(w.innerView());
				}
				view.addView(w.innerView());
				reLayoutChildren();
			}
		}
		return w;
		
	}

}
