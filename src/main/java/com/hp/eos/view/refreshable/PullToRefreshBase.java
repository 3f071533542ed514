/*
 * Lets a view be pulled down at its start to refresh, with a header above it whose height is the
 * pull. The constructor asks the subclass for the orientation and the content view, and hands the
 * header to the widget. Touches pass through onInterceptTouchEvent, which records where a pull
 * starts and takes over once the finger moves down. onTouchEvent then sizes the header and tells
 * the widget each time the pull crosses its threshold. A release past the threshold holds the
 * header open and sets refreshing until onRefreshComplete closes it.
 */
package com.hp.eos.view.refreshable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.hp.eos.android.context.RuntimeContext;

/**
 * A view that can be pulled down at its start to refresh: the pull opens a header; released past
 * the widget's threshold it stays open and refreshes until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Picks the LinearLayout orientation in the constructor, so the header and the content line up
	 * along the pull.
	 */
	public static enum Orientation {
		VERTICAL, HORIZONTAL
	}

	/**
	 * When set, takes the refresh on release in place of widget.onDragDownAction(true).
	 */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * A pull moves the header by half the finger's distance.
	 */
	private static final float FRICTION = 2f;

	/**
	 * Supplies the pull threshold and the drag-down view, and hears each threshold crossing and
	 * the release.
	 */
	protected PullInfoBase widget;

	protected T mRefreshableView;

	/**
	 * First child, laid out at height 0 while closed; its height is the only thing that shows the
	 * pull.
	 */
	private final LoadingLayout header;

	private OnRefreshListener<T> onRefreshListener;

	private boolean pullToRefreshEnabled = true;

	private boolean scrollingWhileRefreshingEnabled;

	/**
	 * True from a release past the threshold until onRefreshComplete; while true, no new pull
	 * starts.
	 */
	private boolean refreshing;

	/**
	 * Whether the current pull is past the threshold, kept so onDragDownStateChange fires only
	 * when that changes.
	 */
	private boolean ready;

	/**
	 * -1 means no pull is being tracked; otherwise the y where the finger went down at the view's
	 * start.
	 */
	private float startY = -1;

	public PullToRefreshBase(Context context, PullInfoBase widget) {
		super(context);
		this.widget = widget;
		// Called from within the superclass constructor, before any subclass field is set, so
		// overrides must not read their own fields; the same holds for createRefreshableView
		// below.
		setOrientation(getPullToRefreshScrollDirection() == Orientation.VERTICAL ? VERTICAL : HORIZONTAL);
		header = new LoadingLayout(context);
		widget.setLoadingLayout(header);
		// Height 0 keeps the header closed until a pull sizes it.
		addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, null);
		// Weight 1 gives the content all the height the header does not take.
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	public abstract Orientation getPullToRefreshScrollDirection();

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullStart();

	protected abstract boolean isReadyForPullEnd();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		pullToRefreshEnabled = enabled;
	}

	public void setScrollingWhileRefreshingEnabled(boolean enabled) {
		scrollingWhileRefreshingEnabled = enabled;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Closes the header of a refresh; called from any thread, the header changes on the main one.
	 */
	public void onRefreshComplete() {
		// Cleared at once so touches are handled again, while the header change is posted to the
		// main thread.
		refreshing = false;
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setHeaderHeight(0);
			}
		});
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing with scrolling off, every touch is taken from the content; onTouchEvent
		// then ignores them because refreshing is set.
		if (refreshing && !scrollingWhileRefreshingEnabled) {
			return true;
		}
		// A threshold of 0 or less turns the pull off for this widget.
		if (!pullToRefreshEnabled || refreshing || widget.getDragDownMinMovement() <= 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is tracked only when the content is already at its start.
			startY = isReadyForPullStart() ? event.getY() : -1;
			if (startY >= 0) {
				// The widget builds its drag-down view into the header the first time.
				widget.getPullDragDownView();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Takes the gesture only on a downward move from a tracked start, so ordinary
			// scrolling still reaches the content.
			return startY >= 0 && event.getY() > startY && isReadyForPullStart();
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (startY < 0 || refreshing) {
			return false;
		}
		int threshold = widget.getDragDownMinMovement();
		// The finger moved 100 px below startY gives a header of 50 px; moving above startY gives
		// 0, not a negative height.
		int pulled = Math.max(0, Math.round((event.getY() - startY) / FRICTION));
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setHeaderHeight(pulled);
			// With a threshold of 60, pulls of 40 then 58 change nothing, 61 sends true once, and
			// dropping back to 59 sends false.
			if ((pulled >= threshold) != ready) {
				ready = pulled >= threshold;
				widget.onDragDownStateChange(ready);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (ready) {
				ready = false;
				refreshing = true;
				// The header stays open at the threshold height while the refresh runs.
				setHeaderHeight(threshold);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(this);
				} else {
					widget.onDragDownAction(true);
				}
			} else {
				setHeaderHeight(0);
			}
			return true;
		default:
			return true;
		}
	}
}
