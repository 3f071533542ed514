/*
 * A sectioned, scrollable list widget whose rows and section headers are built from a Lua-facing
 * model. The data comes either from values and LuaFunctions stored by the _LUA_set__ setters, or
 * from a data map that setDataProvider groups into ordered sections. onCreateView wraps a
 * pinned-header list in a pull-to-refresh view inside a root layout, attaches SectionedAdapter,
 * and can add an alphabet index bar. For each row or header, the adapter resolves the data, the
 * height and a cell model, then borrows a ListWidgetCell from a pool keyed by identifier or
 * creates a new one. sectionList and the heights cache are replaced on the UI thread, and allCells
 * keeps every created cell so onDestroy can reach its widget.
 */
package com.hp.eos.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.delegate.UIThread;
import com.hp.eos.android.model.SectionListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.sandbox.meta.ScreenScale;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.android.view.PinnedHeaderListView;
import com.hp.eos.android.view.SectionedBaseAdapter;
import com.hp.eos.luajava.LuaFunction;
import com.hp.eos.view.refreshable.LoadingLayout;
import com.hp.eos.view.refreshable.PullInfoBase;
import com.hp.eos.view.refreshable.PullToRefreshBase;
import com.hp.eos.view.refreshable.PullToRefreshPinnedSectionListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the list delegate and the PullInfoBase that the pull-to-refresh view queries for
 * its drag-down view, threshold and callbacks.
 */
public class SectionListWidget extends AbstractUIWidget<SectionListModel> implements ListWidgetDelegate, PullInfoBase {

	private PinnedHeaderListView listView;
	private EOSLayout headerView;
	private EOSLayout root;
	private SectionedAdapter expandableListAdapter;
	/**
	 * Idle cells grouped by identifier; getReuseCell takes from here, and returnReuseCell adds
	 * back the cell an adapter frame was holding.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	/**
	 * Every cell created by createReuseCell, pooled or not, including the drag-down cell, so that
	 * onDestroy can destroy each cell's widget.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();
	/**
	 * Row heights keyed "section_position", for example "2_5" for row 5 of section 2. An entry is
	 * stored only when row_height is set, and the map is cleared by each reload and by
	 * setDataProvider.
	 */
	HashMap<String, Integer> heights = new HashMap<String, Integer>();
	/**
	 * Letters shown by the index bar; AlphabetBar replaces this array with index_titles when that
	 * resolves to a list.
	 */
	public String[] alphabet = new String[] { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
	        "U", "V", "W", "X", "Y", "Z" };
	/**
	 * Sections built by setDataProvider and sorted by order; the adapter reads them whenever the
	 * matching Lua value (section_count, row_count, row_data, section_header_data) is not set.
	 */
	private List<ListSectionModel> sectionList = new ArrayList<SectionListWidget.ListSectionModel>(2);
	private PullToRefreshPinnedSectionListView pullToRefreshListView;
	/**
	 * Drag-down cell, built once by getPullDragDownView and then reused.
	 */
	ListWidgetCell cell_view;
	public float pull_height;
	/**
	 * Pixel height of the measured drag-down view, set on the UI thread when that view is bound.
	 */
	private int maxScoller;
	boolean isreload;
	public LoadingLayout pullView;
	/**
	 * The view that last started a refresh, kept so closeDragDown can end that refresh.
	 */
	private PullToRefreshBase<ListView> curr_pullToRefreshBase;

	public SectionListWidget(SectionListModel sectionListModel, PageSandbox pageSandbox) {
		super(sectionListModel, pageSandbox);
	}

	/**
	 * Builds a fresh cell whose widget is created from model m and has its view created at once.
	 * The cell is registered in allCells but not put into reuseMap; it joins a pool only when
	 * returnReuseCell is called for it.
	 */
	private ListWidgetCell createReuseCell(String identifier, UIModel m) {
		ListWidgetCell view = new ListWidgetCell(RuntimeContext.getContext());
		view.setWillNotDraw(true);
		view.setAlwaysDrawnWithCacheEnabled(true);
		view.setClipChildren(true);

		view.identifier = identifier;
		final AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, view, getPageSandbox());
		// The time spent in createView is printed to standard output.
		long currentTimeMillis = System.currentTimeMillis();
		widget.createView();
		System.out.println("createReuseCell-------->" + (System.currentTimeMillis() - currentTimeMillis));

		view.setWidget(widget);

		allCells.add(view);
		return view;
	}

	/**
	 * Pops the most recently returned idle cell for identifier, or gives null. The first lookup
	 * for a key creates its empty list. A null identifier is a valid HashMap key, so all cells
	 * without an identifier share one pool.
	 */
	private ListWidgetCell getReuseCell(String identifier) {
		ArrayList<ListWidgetCell> list = reuseMap.get(identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifier, list);
		}
		if (list.size() > 0) {
			return list.remove(list.size() - 1);
		} else
			return null;
	}

	/**
	 * Adds the cell to the end of its identifier's pool without checking for duplicates, so a cell
	 * must be returned only once while it is idle.
	 */
	private void returnReuseCell(ListWidgetCell cell) {
		ArrayList<ListWidgetCell> list = reuseMap.get(cell.identifier);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(cell.identifier, list);
		}
		list.add(cell);
	}

	/**
	 * Each setter unrefs the value it replaces before storing the new one. The stored value can be
	 * a plain value or a LuaFunction, which getInteger, getList or getMap calls each time the
	 * value is read.
	 */
	public void _LUA_set__section_header_height(Object section_header_height) {
		OSUtils.unref(model.section_header_height);
		model.section_header_height = section_header_height;
	}

	public void _LUA_set__section_header_data(Object section_header_data) {
		OSUtils.unref(model.section_header_data);
		model.section_header_data = section_header_data;
	}
	
	public void _LUA_set__section_footer_height(Object section_footer_height) {
		OSUtils.unref(model.section_footer_height);
		model.section_footer_height = section_footer_height;
	}

	public void _LUA_set__section_count(Object section_count) {
		OSUtils.unref(model.section_count);
		model.section_count = section_count;
	}

	public void _LUA_set__row_count(Object row_count) {
		OSUtils.unref(model.row_count);
		model.row_count = row_count;

	}

	public void _LUA_set__row_data(Object row_data) {
		OSUtils.unref(model.row_data);
		model.row_data = row_data;
	}

	public void _LUA_set__row_layout(Object row_layout) {
		OSUtils.unref(model.row_layout);
		model.row_layout = row_layout;
	}

	public void _LUA_set__row_height(Object row_height) {
		OSUtils.unref(model.row_height);
		model.row_height = row_height;
	}

	public void _LUA_set__index_titles(Object index_titles) {
		OSUtils.unref(model.index_titles);
		model.index_titles = index_titles;
	}

	public void _LUA_set__title_index(Object title_index) {
		OSUtils.unref(model.title_index);
		model.title_index = title_index;
	}

	/**
	 * Calls a LuaFunction with owner, arg1 and arg2 and uses the result in its place. Lua numbers
	 * arrive as Double and are truncated toward zero, so 44.9 gives 44. null, or a result of any
	 * other type, gives 0.
	 */
	public int getInteger(Object value, SectionListWidget owner, Object arg1, Object arg2) {
		if (value == null)
			return 0;
		if (value instanceof LuaFunction) {
			value = ((LuaFunction) value).executeWithReturnValue(owner, arg1, arg2);
		}
		if (value instanceof Double) {
			return ((Double) value).intValue();
		}
		return 0;
	}

	/**
	 * Resolves a LuaFunction the same way and returns the result only if it is a List; anything
	 * else, including null, gives null.
	 */
	public List<?> getList(Object value, SectionListWidget owner, Object arg1, Object arg2) {
		if (value == null) {
			return null;
		}
		if (value instanceof LuaFunction) {
			value = ((LuaFunction) value).executeWithReturnValue(owner, arg1, arg2);
		}
		if (value instanceof List) {
			return (List<?>) value;
		}
		return null;
	}

	/**
	 * Resolves a LuaFunction the same way and returns the result only if it is a Map, otherwise
	 * null.
	 */
	public Map<?, ?> getMap(Object value, SectionListWidget owner, Object arg1, Object arg2) {

		if (value == null) {
			return null;
		}

		if (value instanceof LuaFunction) {

			value = ((LuaFunction) value).executeWithReturnValue(owner, arg1, arg2);
		}
		if (value instanceof Map) {
			return (Map<?, ?>) value;
		}
		return null;
	}

	public void setTopHeader(Object topheader) {
	}

	public View getListView() {
		return listView;
	}

	/**
	 * The header is added to the list only inside onCreateView, so this must be called before the
	 * view is created to have any effect.
	 */
	public void setHeadView(EOSLayout view) {
		headerView = view;
	}

	public EOSLayout getHeadView() {
		return headerView;
	}

	@Override
	protected void onCreateView(Context context) {
		root = new EOSLayout(context);

		listView = (PinnedHeaderListView) createListView();
		if (model.dragDownMinMovement == 0) {
			this.pullToRefreshListView.setPullToRefreshEnabled(false);
		} else {
			this.pullToRefreshListView.setPullToRefreshEnabled(true);
		}
		// Transparent cache hint, no dividers and no fading edges, so that cells draw their own
		// separators and background.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		listView.setScrollbarFadingEnabled(false);
		if (headerView != null) {
			listView.addHeaderView(headerView);
		}
		// The adapter is attached here; setDataProvider attaches it again if onDestroy has removed
		// it.
		expandableListAdapter = new SectionedAdapter();
		listView.setAdapter(expandableListAdapter);
		System.out.println("=====expandableListAdapter========1=====");
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		root.addView(pullToRefreshListView, flp);
		// 刷新时仍允许滚动列表
		pullToRefreshListView.setScrollingWhileRefreshingEnabled(true);
		// The index bar is added only when the model reports itself as indexable.
		if (model.isIndexable()) {
			AlphabetBar alphabetBar = new AlphabetBar(context, listView, new AlphabetIndexListener() {

				// Without title_index, the letter is compared case-insensitively with each section
				// key and the first match's index is returned, or UNKNOW if none match. With
				// title_index set, that value is called with the letter and its result is used as
				// the section index.
				public int groupPosition(String letter) {

					if (model.title_index == null) {
						for (int i = 0; i < sectionList.size(); i++) {
							String firstLetter = sectionList.get(i).secion;
							if (firstLetter.equalsIgnoreCase(letter)) {
								return i;
							}
						}
						return UNKNOW;
					} else {
						return getInteger(model.title_index, SectionListWidget.this, letter, null);
					}
				}

				// Jumps to the section found for the letter, using the single-argument scrollTo.
				public void afterPosition(int pos) {

					scrollTo(pos);
				}

			});
			root.addView(alphabetBar);
		}
	}

	@Override
	public void scrollToIndexByTitle(String title, boolean animation) {
		int pos = -1;
		for (int i = 0; i < sectionList.size(); i++) {

			String firstLetter = sectionList.get(i).secion;

			if (firstLetter.equalsIgnoreCase(title)) {
				pos = i;
			}
		}

		if (pos != -1) {
			final int position = pos;
			RuntimeContext.runOnUiThread(new Runnable() {
				public void run() {
					scrollTo(position);
				}
			});
		}
	}

	@Override
	public void scrollToPosition(int position) {
		final int pos = position;

		if (pos != -1) {
			RuntimeContext.runOnUiThread(new Runnable() {
				public void run() {
					listView.smoothScrollToPosition(pos);
				}
			});
		}
	}

	private interface AlphabetIndexListener {
		/**
		 * Returned by groupPosition when no section fits the letter, so the touch handler skips
		 * scrolling.
		 */
		int UNKNOW = -1;

		int groupPosition(String letter);

		void afterPosition(int pos);
	}

	private class AlphabetBar extends LinearLayout {
		private AlphabetIndexListener listener;

		public AlphabetBar(Context context, final PinnedHeaderListView listView, AlphabetIndexListener listener) {
			super(context);
			// index_titles replaces the widget's shared alphabet before the letters are built, so
			// the touch math below uses the new length.
			if (model.index_titles != null) {
				List<?> titles = getList(model.index_titles, SectionListWidget.this, null, null);
				if (titles != null) {
					SectionListWidget.this.alphabet = titles.toArray(new String[0]);
				}
			}
			this.listener = listener;
			setOrientation(VERTICAL);

			EOSLayout.LayoutParams alphabetLayoutParams = new EOSLayout.LayoutParams(OSUtils.dip2pix(50), -1,
			        DeviceService.deviceService.getAppWindowSize().width - OSUtils.dip2pix(40), 0);

			setLayoutParams(alphabetLayoutParams);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.weight = 1f;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			final int count = alphabet.length;
			for (int i = 0; i < count; i++) {
				TextView textView = new TextView(context);
				textView.setTextColor(Color.argb(150, 150, 150, 150));
				textView.setTextSize(OSUtils.dip2pix(10));
				textView.setText(alphabet[i]);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				textView.setTag(Integer.valueOf(i + 1));
				this.addView(textView);
			}

			this.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setBackgroundColor(Color.argb(30, 100, 200, 100));

						// Maps the touch to a letter slot using an integer slot height. With a
						// height of 520 and 26 letters, each slot is 20 px, so y=45 gives slot 2
						// ("C"). The result is clamped to 0..length-1.
						int l = (int) (event.getY() / (getHeight() / alphabet.length));
						if (l > alphabet.length - 1) {
							l = alphabet.length - 1;
						} else if (l < 0) {
							l = 0;
						}

						int pos = listener.groupPosition(alphabet[l]);
						if (pos != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(pos);
						}
						break;
					case MotionEvent.ACTION_UP:
						// Lifting the finger removes the highlight set on ACTION_DOWN.
						setBackgroundResource(0);
						break;
					case MotionEvent.ACTION_MOVE:
						// Adds half a slot before dividing, so a move rounds to the nearest slot:
						// with 20 px slots, (45+10)/20 gives 2 and (51+10)/20 gives 3.
						int l2 = (int) ((event.getY() + getHeight() / alphabet.length / 2) / (getHeight() / alphabet.length));
						if (l2 > alphabet.length - 1) {
							l2 = alphabet.length - 1;
						} else if (l2 < 0) {
							l2 = 0;
						}

						int pos2 = listener.groupPosition(alphabet[l2]);
						if (pos2 != AlphabetIndexListener.UNKNOW) {
							listener.afterPosition(pos2);
						}
						break;
					}
					// Consumes every event so the bar keeps receiving MOVE and UP for the gesture.
					return true;
				};

			});
		}
	}

	/**
	 * Supplies counts and views to the pinned-header list. Each count or data lookup prefers the
	 * Lua value from the model and falls back to sectionList.
	 */
	public class SectionedAdapter extends SectionedBaseAdapter {

		public ScreenScale scale;

		/**
		 * With row_data set, that value is called with (section, position) and must return the row
		 * map; otherwise the row map stored in the section's items is returned.
		 */
		public Object getItem(int section, int position) {
			Map<?, ?> mapdata = null;
			if (model.row_data != null) {
				mapdata = getMap(model.row_data, SectionListWidget.this, section, position);
			} else {
				ListSectionModel listSectionModel = sectionList.get(section);

				mapdata = listSectionModel.getItems().get(position);
			}
			return mapdata;
		}

		/**
		 * The id is section + position, so (0,1) and (1,0) both give 1.
		 */
		public long getItemId(int section, int position) {
			return section + position;
		}

		/**
		 * A section_count value takes precedence over the number of sections built from the data.
		 */
		public int getSectionCount() {
			if (model.section_count != null) {
				return getInteger(model.section_count, SectionListWidget.this, null, null);
			} else {
				return sectionList.size();
			}
		}

		public int getCountForSection(int section) {

			if (model.row_count != null) {
				return getInteger(model.row_count, SectionListWidget.this, section, null);
			} else {
				return sectionList.get(section).getItems().size();
			}
		}

		/**
		 * Frames are recycled: the cell a frame held goes back to its pool, and then a cell for
		 * this row is found or built, bound to the row map, measured and laid out. Width is given
		 * in the app's reference units, height in whatever row_height or the template provides.
		 */
		public View getItemView(int section, int position, View convertView, ViewGroup parent) {

			int width = listView.getWidth();
			if (scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float widthscale = scale.getRefLength(width);
			ListWidgetCell view = null;
			FrameLayout layout = null;
			// convertView is reused only if it is a FrameLayout; otherwise a new frame is made.
			if (convertView == null || !(convertView instanceof FrameLayout)) {

				layout = new FrameLayout(RuntimeContext.getContext());
			} else {
				layout = (FrameLayout) convertView;
			}
			// The frame's tag holds the cell it currently shows. Returning it first lets the
			// lookup below borrow it straight back when the identifier matches.
			view = (ListWidgetCell) layout.getTag();
			if (view != null) {
				returnReuseCell(view);
				layout.setTag(null);
			}

			int height = 0;
			Map<?, ?> mapdata = (Map<?, ?>) getItem(section, position);
			// A row without data gets a fresh, empty frame, and the recycled one is dropped.
			if (mapdata == null) {
				layout = new FrameLayout(RuntimeContext.getRootActivity());
			} else {
				Object identifierObject = mapdata.get("identifier");
				String identifier = null;
				if (identifierObject != null && identifierObject instanceof String) {
					identifier = (String) identifierObject;
				}
				// Only row_height results are cached. Without row_height, the height stays 0
				// unless a template supplies one below.
				if (heights.get(section + "_" + position) == null) {
					if (model.row_height != null) {
						height = getInteger(model.row_height, SectionListWidget.this, section, position);
						heights.put(section + "_" + position, height);
					}
				} else {
					height = heights.get(section + "_" + position);
				}
				UIModel cm = null;
				view = getReuseCell(identifier);
				if (view == null) {
					// row_layout is called with the row's identifier and must return a layout map,
					// which is parsed into a cell model.
					if (model.row_layout != null && identifier != null) {
						Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(model.row_layout, SectionListWidget.this, identifier, null);
						if (cellmodelmap != null) {
							cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
						}
					}
					// Falls back to the model's templates. Row 0 uses the header template and the
					// last row the footer template, but only when the section has more than one
					// row; every other row uses body. In a 3-row section, rows 0, 1 and 2 get
					// header, body and footer, while a 1-row section always gets body. The
					// identifier is switched to the template name so the pool lookup matches.
					if (cm == null) {
						int childrenCount = getCountForSection(section);
						try {
							if (position == 0 && childrenCount > 1 && model.getHeader() != null) {
								identifier = "CellTypeHeader";
								cm = (UIModel) model.getHeader().clone();
							} else if (position == childrenCount - 1 && childrenCount > 1 && model.getFooter() != null) {
								identifier = "CellTypeFooter";
								cm = (UIModel) model.getFooter().clone();
							} else {
								identifier = "CellTypeBody";
								cm = (UIModel) model.getBody().clone();
							}
						} catch (CloneNotSupportedException e) {
						}
						// A template's own height is used only when row_height gave nothing.
						if (height == 0) {
							height = (int) cm.getHeight().value;
						}
						view = getReuseCell(identifier);
					}
					// A cell is created only when the pool had none for the final identifier and a
					// model was found.
					if (view == null && cm != null) {
						view = createReuseCell(identifier, cm);
					}
				}
				layout.removeAllViews();
				layout.setTag(view);
				if (view != null) {
					// A view can have only one parent, so a cell still attached to another frame
					// is detached first.
					if (view.getParent() != null) {
						((ViewGroup) view.getParent()).removeView(view);
					}
					layout.addView(view);
					final AbstractUIWidget<?> widget = view.getWidget();

					if (widget != null) {
						// Layout is suspended while data is bound, so the widget lays out once on
						// resumeLayout. The reset before binding happens only when sectionList is
						// empty.
						widget.suspendLayout();
						if (sectionList.size() == 0) {
							widget.doResetBeforeDataProvider();
						}
						widget.setDataProvider(mapdata);

						widget.resumeLayout();
						// Measures at the list width in reference units and the chosen height,
						// then applies the result as the widget's rect.
						ERect rect = widget.measureRect(new ESize(widthscale, height));
						widget.setCurrentRect(rect);

						widget.reloadRect();
					} else {
						System.err.println("widget is null");
					}
				} else {
					Log.e(TAG, "cell null.");
				}
			}

			return layout;

		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

			int width = listView.getWidth();
			if (scale == null) {
				scale = pageSandbox.getAppSandbox().scale;
			}
			float widthscale = scale.getRefLength(width);
			FrameLayout layout = null;
			if (model.getSectionHeader() == null) {

				layout = new FrameLayout(listView.getContext());
				layout.setLayoutParams(new AbsListView.LayoutParams(width, 0));
			} else {
				if (convertView == null || !(convertView instanceof FrameLayout)) {

					layout = new FrameLayout(RuntimeContext.getContext());
				} else {
					layout = (FrameLayout) convertView;
				}
				ListWidgetCell view = (ListWidgetCell) layout.getTag();
				if (view != null) {
					returnReuseCell(view);
					layout.setTag(null);
				}
				int height = 0;
				Map<?, ?> datamap = null;
				// Header data comes from section_header_data called with the section index, or
				// else from the section's own header map.
				if (model.section_header_data != null) {
					datamap = getMap(model.section_header_data, SectionListWidget.this, section, null);

				} else {
					if (sectionList.size() != 0) {
						datamap = sectionList.get(section).getHeader();
					}
				}
				// Missing or empty header data gives a bare new frame.
				if (datamap == null || datamap.size() == 0) {
					layout = new FrameLayout(RuntimeContext.getRootActivity());
				} else {
					UIModel cm = null;
					if (model.section_header_height != null) {
						height = getInteger(model.section_header_height, SectionListWidget.this, section, null);
					}
					// All section headers share the single "SectionHeader" pool.
					String identifier = "SectionHeader";
					view = getReuseCell(identifier);
					// A template clone and a new cell are made only when the pool is empty. A
					// height from the template is used only when section_header_height gave 0.
					if (view == null && model.getSectionHeader() != null) {
						try {
							cm = (UIModel) model.getSectionHeader().clone();
							if (height == 0 && cm != null) {
								height = (int) cm.getHeight().value;
							}

							view = createReuseCell(identifier, cm);
						} catch (CloneNotSupportedException e) {

						}

					}
					layout.removeAllViews();
					layout.setTag(view);
					if (view != null) {
						if (view.getParent() != null) {
							((ViewGroup) view.getParent()).removeView(view);
						}
						layout.addView(view);
						AbstractUIWidget<?> widget = view.getWidget();
						if (widget != null) {
							widget.suspendLayout();
							if (sectionList.size() == 0) {
								widget.doResetBeforeDataProvider();
							}
							widget.setDataProvider(datamap);
							widget.resumeLayout();
							ERect rect = widget.measureRect(new ESize(widthscale, height));
							widget.createView();
							widget.setCurrentRect(rect);
							widget.reloadRect();
							// The frame is sized to the list width and to the measured height
							// converted back to pixels.
							layout.setLayoutParams(new AbsListView.LayoutParams(width, scale.getActualLength(rect.height)));
						} else {
							System.err.println("widget is null");
						}
					} else {
						Log.e(TAG, "cell null.");
					}
				}
			}
			return layout;

		}
	

	}

	@Override
	public void setDataProvider(Object obj) {
		if (obj instanceof Map) {
			Map<String, Object> data = (Map<String, Object>) obj;
			Map<String, Map<String, Object>> sectionInfoMap = (Map<String, Map<String, Object>>) data.get("sections");
			Map<String, ListSectionModel> sectionMap = new HashMap<String, ListSectionModel>(2);

			if (sectionInfoMap != null) {
				for (String key : sectionInfoMap.keySet()) {
					ListSectionModel sectionItem = new ListSectionModel(key);
					Map<String, Object> sectionInfo = sectionInfoMap.get(key);
					if (sectionInfo.get("header") != null) {
						sectionItem.getHeader().putAll((Map<?, ?>) sectionInfo.get("header"));
					}
					if (sectionInfo.get("footer") != null) {
						sectionItem.getFooter().putAll((Map<?, ?>) sectionInfo.get("footer"));
					}
					// order is parsed from the value's text, so 2.0 becomes 2; a missing order is
					// 0, and non-numeric text throws NumberFormatException.
					sectionItem.order = sectionInfo.get("order") == null ? 0 : (int) Double.parseDouble(sectionInfo.get("order").toString());

					sectionMap.put(key, sectionItem);
				}
			}
			List<Map<String, String>> items = new ArrayList<Map<String, String>>();
			if (data.get("items") instanceof List) {
				items = (List<Map<String, String>>) data.get("items");
			}
			// A row whose groupBy value is missing, or when the model has no String groupBy, goes
			// into the "$default" section. A key listed in "sections" with no rows still yields an
			// empty section.
			for (Map<String, String> item : items) {
				String section = null;
				if (model.getGroupBy() instanceof String) {
					section = item.get(model.getGroupBy());
				}
				if (!(section instanceof String)) {
					section = "$default";
				}
				ListSectionModel sectionItem = sectionMap.get(section);
				if (sectionItem == null) {
					sectionItem = new ListSectionModel(section);
					if (sectionInfoMap != null) {
						Map<String, Object> sectionInfo = sectionInfoMap.get(section);
						if (sectionInfo != null) {
							sectionItem.getHeader().putAll((Map<?, ?>) sectionInfo.get("header"));
							sectionItem.getFooter().putAll((Map<?, ?>) sectionInfo.get("footer"));
						}
					}
					sectionMap.put(section, sectionItem);
				}
				sectionItem.getItems().add(item);
			}
			final List<ListSectionModel> sections = new ArrayList<ListSectionModel>(sectionMap.values());

			// Ascending by order. Collections.sort is stable, so sections with equal order keep
			// the HashMap's iteration order, which is not defined.
			Collections.sort(sections, new Comparator<SectionListWidget.ListSectionModel>() {
				@Override
				public int compare(ListSectionModel object1, ListSectionModel object2) {
					return object1.order < object2.order ? -1 : object2.order < object1.order ? 1 : 0;
				}
			});
			// The sections replace the adapter's on the UI thread, which reads them. The adapter is
			// attached if it has none, for example after onDestroy cleared it. Otherwise it is only
			// notified.
			RuntimeContext.runOnUiThread(new Runnable() {
				public void run() {
					// The height cache is cleared before the new sections go in and again after
					// the adapter is told, so no height computed for the old data remains.
					heights.clear();
					sectionList.clear();
					sectionList.addAll(sections);
					System.out.println("=====expandableListAdapter=============");
					if (listView.getAdapter() == null) {
						listView.setAdapter(expandableListAdapter);
					} else {
						expandableListAdapter.notifyDataSetChanged();
					}
					heights.clear();
				}
			});
		}
	}

	@Override
	public View innerView() {
		return root;
	}

	@Override
	public void release() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (listView != null)
			listView.setAdapter(null);
		sectionList.clear();
		OSUtils.unref(model.section_header_height);
		OSUtils.unref(model.section_header_data);
		OSUtils.unref(model.section_footer_height);
		OSUtils.unref(model.section_footer_data);
		OSUtils.unref(model.section_count);
		OSUtils.unref(model.row_count);
		OSUtils.unref(model.row_data);
		OSUtils.unref(model.row_layout);
		OSUtils.unref(model.row_height);
		OSUtils.unref(model.index_titles);
		OSUtils.unref(model.title_index);
		for (ListWidgetCell cell : allCells) {
			cell.getWidget().onDestroy();
		}
		
	}

	@Override
	public void _LUA_reload() {
		// Cached row heights are dropped, so row_height is asked again for every row; the adapter
		// is notified on the UI thread.
		RuntimeContext.runOnUiThread(new Runnable() {
			public void run() {
				heights.clear();
				expandableListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Like _LUA_reload, this drops the cached heights and refreshes the whole list on the UI
	 * thread.
	 */
	public void reload(Integer group, Integer child) {
		RuntimeContext.runOnUiThread(new Runnable() {
			public void run() {
				heights.clear();
				expandableListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Turns (group, row) into a flat list position by summing the row counts of the preceding
	 * sections and adding one per preceding section plus row. For example, group 2 after sections
	 * of 3 and 4 rows, with row 1, gives 3+4+2+1=10.
	 */
	public void scrollTo(int group, int row, boolean animated) {
		int offset = 0;
		for (int i = 0; i < group; i++) {
			offset = offset + expandableListAdapter.getCountForSection(i);
		}
		listView.setSelection(offset + group + row);
	}

	public void scrollTo(int group, int row) {
		int offset = 0;
		for (int i = 0; i < group; i++) {
			offset = offset + expandableListAdapter.getCountForSection(i);
		}
		listView.setSelection(offset + group + row);
	}

	/**
	 * Same sum without a row: with sections of 3 and 4 rows, group 2 gives 3+4+2=9.
	 */
	public void scrollTo(int group) {
		int offset = 0;
		for (int i = 0; i < group; i++) {
			offset = offset + expandableListAdapter.getCountForSection(i);
		}
		listView.setSelection(offset + group);
	}

	/**
	 * One section built by setDataProvider: its key, sort order, header and footer maps, and the
	 * row maps grouped into it.
	 */
	public static class ListSectionModel {
		private int order;
		private Map<Object, Object> header = new HashMap<Object, Object>(2);
		private Map<Object, Object> footer = new HashMap<Object, Object>(2);
		private List<Map<?, ?>> items = new ArrayList<Map<?, ?>>(2);
		/**
		 * Section key from the data; the index bar and scrollToIndexByTitle compare letters
		 * against it.
		 */
		private String secion;

		public ListSectionModel(String key) {
			this.secion = key;
		}

		public Map<Object, Object> getHeader() {
			return header;
		}

		public void setHeader(Map<Object, Object> header) {
			this.header = header;
		}

		public Map<Object, Object> getFooter() {
			return footer;
		}

		public void setFooter(Map<Object, Object> footer) {
			this.footer = footer;
		}

		public List<Map<?, ?>> getItems() {
			return items;
		}

		public void setItems(List<Map<?, ?>> items) {
			this.items = items;
		}

		public String getSecion() {
			return secion;
		}

		public void setSecion(String secion) {
			this.secion = secion;
		}

		public int getOrder() {
			return order;
		}

		public void setOrder(int order) {
			this.order = order;
		}

	}

	/**
	 * Creates the pull-to-refresh wrapper only once, passing this widget as its PullInfoBase, and
	 * returns the inner list. A pull records the refreshing view and calls onDragDownAction(true).
	 */
	public ListView createListView() {
		if (pullToRefreshListView == null) {
			pullToRefreshListView = new PullToRefreshPinnedSectionListView(RuntimeContext.getRootActivity(), this);

			pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					curr_pullToRefreshBase = refreshView;
					onDragDownAction(true);
				}

			});
		}
		return pullToRefreshListView.getRefreshableView();
	}

	@Override
	public void setLoadingLayout(LoadingLayout pullView) {
		if (this.pullView == null) {
			this.pullView = pullView;
		}
	}

	/**
	 * Only a Map is accepted, and the drag-down view is built right away from it.
	 */
	public void _LUA_setDragDownLayout(Object obj) {
		if (obj instanceof Map) {
			model.setDragDownLayout(obj);
			getPullDragDownView();
		}
	}

	/**
	 * Stores the threshold and toggles pull-to-refresh on the UI thread; 0 disables it.
	 */
	public void _LUA_setDragDownMinMovement(final float height) {
		model.dragDownMinMovement = height;
		RuntimeContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (height == 0) {
					pullToRefreshListView.setPullToRefreshEnabled(false);
				} else {
					pullToRefreshListView.setPullToRefreshEnabled(true);
				}
			}
		});
	}

	@Override
	public int getDragDownMinMovement() {
		return pageSandbox.getAppSandbox().scale.getActualLength(model.dragDownMinMovement);
	}

	public int getPullMaxScoller() {
		return maxScoller;
	}

	@Override
	public View getPullDragDownView() {
		if (model.dragDownLayout == null) {
			return new FrameLayout(RuntimeContext.getRootActivity());
		}
		if (cell_view == null) {

			// This identifier is passed to the dragDownLayout callback and also names the cell.
			String identifier = "PullDragDownView_";
			final Map<String, ?> cellmodelmap = (Map<String, ?>) getMap(model.dragDownLayout, this, identifier, null);

			UIModel cm = null;
			if (cellmodelmap != null) {
				cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
			}
			cell_view = createReuseCell(identifier, cm);
			final AbstractUIWidget<?> widget = cell_view.getWidget();

			RuntimeContext.runOnUiThread(new Runnable() {
				public void run() {
					if (pullToRefreshListView != null) {
						pullToRefreshListView.setPullToRefreshEnabled(true);
					}
					if (widget != null) {
						widget.suspendLayout();
						if (sectionList.size() == 0) {
							widget.doResetBeforeDataProvider();
						}
						widget.setDataProvider(cellmodelmap);
						widget.resumeLayout();
						// The drag-down view is measured at this widget's current rect size.
						ERect rect = widget.measureRect(new ESize(currentRect.width, currentRect.height));
						widget.setCurrentRect(rect);

						maxScoller = pageSandbox.getAppSandbox().scale.getActualLength(rect.getSize().height);

						widget.reloadRect();
						pullView.addView(cell_view);
					}
				}
			});
		}
		return cell_view;
	}

	public void _LUA_setOnDragDownStateChanged(Object change) {
		model.onDragDownStateChanged = change;
	}

	@Override
	public void onDragDownStateChange(boolean type) {
		if (model.onDragDownStateChanged != null) {
			if (model.onDragDownStateChanged instanceof LuaFunction) {
				((LuaFunction) model.onDragDownStateChanged).executeWithoutReturnValue(this, type);
			}
		}
	}

	public void _LUA_setOnDragDownAction(Object change) {
		model.onDragDownAction = change;
	}

	@Override
	public void onDragDownAction(final boolean type) {
		new Thread() {
			public void run() {
				if (model.onDragDownAction != null) {
					if (model.onDragDownAction instanceof LuaFunction) {
						((LuaFunction) model.onDragDownAction).executeWithoutReturnValue(SectionListWidget.this, type);
					}
				}
			};
		}.start();
	}

	@UIThread
	public void closeDragDown() {
		if (curr_pullToRefreshBase != null) {
			curr_pullToRefreshBase.onRefreshComplete();
		}
	}

}
