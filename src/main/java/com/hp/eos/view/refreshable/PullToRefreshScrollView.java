/*
 * Wraps a vertical ScrollView in the pull-to-refresh base and reports its touches, scrolling and
 * flings to Lua callbacks held in the widget's model. Pulling from the top may start only at
 * scroll offset zero, and pulling from the bottom only once the child's bottom edge is in view.
 * The inner ObservableScrollView starts a touch sequence with a random event id on a down event.
 * It passes the widget plus one map per pointer to the down, move and up callbacks, and clears the
 * id on an up event. Without a model, it behaves as a plain ScrollView.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.hp.eos.android.model.ScrollViewModel;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.widget.ScrollViewWidget;
import com.hp.eos.luajava.LuaFunction;

import java.util.HashMap;

public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {
	
	ScrollView scrollView;  
	  
    public PullToRefreshScrollView(Context context,PullInfoBase widget) {  
        super(context,widget);  
    }  
  
    @Override  
    public final Orientation getPullToRefreshScrollDirection() {  
        return Orientation.VERTICAL;  
    }  
  
    @Override  
    protected ScrollView createRefreshableView(Context context,  
            AttributeSet attrs) {  
        // The base's widget must be a ScrollViewWidget, or this cast throws.
        this.scrollView = new ObservableScrollView(context,(ScrollViewWidget)widget);  
        return this.scrollView;  
    }  
  
    @Override  
    protected boolean isReadyForPullStart() {  
        return mRefreshableView.getScrollY() == 0;  
    }  
  
    @Override  
    protected boolean isReadyForPullEnd() {  
        View scrollViewChild = mRefreshableView.getChildAt(0);  
  
        if (null != scrollViewChild) {  
            // With a 1500-pixel child in a 600-pixel view, pulling from the bottom is allowed once
            // scrollY reaches 900.
            return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - getHeight());  
        }  
  
        // An empty scroll view never allows pulling from the bottom.
        return false;  
    }  
    
    public class ObservableScrollView extends ScrollView {  
  
        public ScrollViewWidget widget;
        
        public ScrollViewModel model;
        
        protected ScreenScale scale ;
        
        /**
         * An empty value means no touch sequence is active; moves and ups are reported only while
         * it holds an id.
         */
        protected String event_id = "";
  
        /**
         * model and scale are set only when the widget and its sandbox are non-null. The other
         * constructors leave them null, and the touch, scroll and fling code then only scrolls.
         */
        public ObservableScrollView(Context context, ScrollViewWidget widget) {  
            super(context);
            this.widget = widget;
            if(widget != null){
            	if(widget.getPageSandbox() != null){
            		this.scale = widget.getPageSandbox().getAppSandbox().scale;
  
            		this.model = (ScrollViewModel)widget.getModel();
            	}
            }
        }  
        
        @Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
        	// Without a model, there are no callbacks and no scale, so events go straight to the
        	// ScrollView.
        	if(model == null){
        		return super.dispatchTouchEvent(ev);
        	}
        	int action = ev.getAction() ;
        	switch (action & MotionEvent.ACTION_MASK){
        	case MotionEvent.ACTION_DOWN:
        	case MotionEvent.ACTION_POINTER_DOWN:
        		// An id is created only by the first down, so an extra pointer going down keeps
        		// the same sequence id.
        		if("".equals(event_id)){
    				event_id = Math.random()*1000+"_id";
    			}
        		if(model.ontouchdown != null && model.ontouchdown instanceof LuaFunction){
        			// ontouchdown(widget, touches...)
        			int count = ev.getPointerCount();
    				// The array holds the widget first, then one map per pointer. With two
    				// pointers, it has three slots, and pointer i-1 fills slot i.
    				Object [] objs = new Object[count+1];
    				count = objs.length ;
    				objs[0] = widget;
    				for(int i = 1 ; i <count ; i++){
    					HashMap<String,Object> p = new HashMap<String,Object>();
    					// Each pointer's id is the sequence id followed by its index, such as the
    					// event id plus "0" for the first pointer.
    					p.put("id", event_id+(i-1));
    					// Coordinates are converted from screen pixels to reference lengths by the
    					// app sandbox's scale.
    					p.put("x", this.scale.getRefLength(ev.getX(i-1)));
    					p.put("y", this.scale.getRefLength(ev.getY(i-1)));
    					objs[i] = p;
    				}
        			LuaFunction touchdown  = (LuaFunction)model.ontouchdown;
        			touchdown.executeWithReturnValuesArrayArguments(false, objs);
        			
        		}
        		break;
        	case MotionEvent.ACTION_POINTER_UP:
        	case MotionEvent.ACTION_UP:
        		if(!"".equals(event_id)){
        			if(model.ontouchup != null && model.ontouchup instanceof LuaFunction){
                		int count = ev.getPointerCount();
        				LuaFunction touchup  = (LuaFunction)model.ontouchup;
        				Object [] objs = new Object[count+1];
        				count = objs.length ;
        				objs[0] = widget;
        				for(int i = 1 ; i <count ; i++){
        					HashMap<String,Object> p = new HashMap<String,Object>();
        					p.put("id", event_id+(i-1));
        					p.put("x", this.scale.getRefLength(ev.getX(i-1)));
        					p.put("y", this.scale.getRefLength(ev.getY(i-1)));
        					objs[i] = p;
        				}
            			touchup.executeWithReturnValuesArrayArguments(false, objs);
                	}
        			// Reset on any up, including one pointer of several lifting, so later moves go
        			// unreported until the next down.
        			event_id = "" ;
        		}
        		break;
        	case MotionEvent.ACTION_MOVE:
        		if(!"".equals(event_id)){
        			if(model.ontouchmove != null && model.ontouchmove instanceof LuaFunction){
                		int count = ev.getPointerCount();
        				LuaFunction touchmove  = (LuaFunction)model.ontouchmove;
        				Object [] objs = new Object[count+1];
        				count = objs.length ;
        				objs[0] = widget;
        				for(int i = 1 ; i <count ; i++){
        					HashMap<String,Object> p = new HashMap<String,Object>();
        					p.put("id",event_id+(i-1));
        					p.put("x", this.scale.getRefLength(ev.getX(i-1)));
        					p.put("y", this.scale.getRefLength(ev.getY(i-1)));
        					objs[i] = p;
        				}
            			touchmove.executeWithReturnValuesArrayArguments(false, objs);
                	}
        		}
        		break;
    		default:break;
        	}
			// The callbacks only observe; the event is always passed on, so scrolling still works.
			return super.dispatchTouchEvent(ev);
		}
        @Override
		public boolean onTouchEvent(MotionEvent ev) {
			return super.onTouchEvent(ev);
		}
  
        public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {  
            super(context, attrs, defStyle);  
        }  
  
        public ObservableScrollView(Context context, AttributeSet attrs) {  
            super(context, attrs);  
        }  
  
        @Override  
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {  
            super.onScrollChanged(l, t, oldl, oldt);  
            // Reports the new and old scroll offsets to the Lua onchange callback after the
            // ScrollView has updated.
            if(model != null && model.onchange != null && model.onchange instanceof LuaFunction){
            	LuaFunction onchangeFunc = (LuaFunction)model.onchange;
	            onchangeFunc.executeWithoutReturnValue(widget,l,t,oldl,oldt);
            }
        }
        @Override
		public void fling(int velocityY) {
			// With deceleration disabled in the model, the fling is dropped, so scrolling stops
			// when the finger lifts.
			if(model == null || model.getDecelerationEnabled()){
				super.fling(velocityY);
			}
		}
    }  
}
