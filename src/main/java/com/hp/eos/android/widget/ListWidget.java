/*
 * Shows a sectioned list in an ExpandableListView: each group is a section, each child is a row,
 * and a widget built from a UI model draws every row. Counts, row data, heights and layouts come
 * from values or Lua functions stored on the model by the _LUA_set__ setters. When those are
 * unset, they come from sectionList, which setDataProvider builds by grouping items and sorting
 * sections. The adapter's getChildView and getGroupView recycle ListWidgetCell instances through
 * reuseMap, keyed by identifier. Each bound cell is measured at the list width, and its frame is
 * sized from the result. An optional AlphabetBar maps touches on index labels to a section and
 * selects it.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.eos.android.adapter.ERect;
import com.hp.eos.android.adapter.ESize;
import com.hp.eos.android.context.RuntimeContext;
import com.hp.eos.android.model.ListModel;
import com.hp.eos.android.model.UIModel;
import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.sandbox.PageSandbox;
import com.hp.eos.android.service.DeviceService;
import com.hp.eos.android.utils.OSUtils;
import com.hp.eos.android.utils.WidgetFactory;
import com.hp.eos.android.view.EOSLayout;
import com.hp.eos.luajava.LuaFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class ListWidget extends AbstractUIWidget<ListModel> implements ListWidgetDelegate {

	boolean isreload;
	private ExpandableListView listView;
	private EOSLayout root;
	/**
	 * Pool of idle cells per identifier. A cell enters it only when the frame holding it is
	 * rebound, and getReuseCell takes it out again.
	 */
	private HashMap<String, ArrayList<ListWidgetCell>> reuseMap = new HashMap<String, ArrayList<ListWidgetCell>>();
	/**
	 * Every cell ever created, pooled or attached, so onDestroy can destroy each cell's widget.
	 * Entries are never removed.
	 */
	private ArrayList<ListWidgetCell> allCells = new ArrayList<ListWidgetCell>();
	private BaseExpandableListAdapter expandableListAdapter;
	/**
	 * Index labels for AlphabetBar. The bar replaces them with the index_titles list when that
	 * resolves to a list.
	 */
	public String[] alphabet = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	/**
	 * Sections built by setDataProvider, in ascending order. The adapter falls back to them when
	 * section_count, row_count or row_data is unset.
	 */
	private List<ListSectionModel> sectionList = new ArrayList<ListSectionModel>(2);
	
	public ListWidget(ListModel model, PageSandbox pageSandbox) {
		super(model, pageSandbox);
	}
	
	/**
	 * The widget's view is created right away, so a new cell is ready to bind. The cell is
	 * recorded in allCells but not pooled; it reaches the pool only through returnReuseCell.
	 */
	private ListWidgetCell createReuseCell(String identifer, UIModel m) {
		ListWidgetCell view = new ListWidgetCell(RuntimeContext.getContext());
		view.setWillNotDraw(true);
		view.setAlwaysDrawnWithCacheEnabled(true);
		view.setClipChildren(true);
		view.identifier = identifer;
		AbstractUIWidget<?> widget = WidgetFactory.createWidget(m, view, getPageSandbox());
		widget.createView();
		view.setWidget(widget);
		allCells.add(view);
		return view;
	}
	
	// Takes a pooled cell for the identifier, or null when the pool is empty
	private ListWidgetCell getReuseCell(String identifer) {

		ArrayList<ListWidgetCell> list = reuseMap.get(identifer);
		if (list == null) {
			list = new ArrayList<ListWidgetCell>();
			reuseMap.put(identifer, list);
		}
		// Takes the most recently returned cell (last in, first out). A lookup that misses still
		// leaves an empty list in the map, and a null identifier is a valid HashMap key, so cells
		// without an identifier share one pool.
		return list.size() > 0 ? list.remove(list.size() - 1) : null;

	}

	/**
	 * The cell may still be attached to its old frame when it is pooled; the caller detaches it
	 * later with removeAllViews.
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
	 * Like each setter below, releases the old script reference through OSUtils.unref before
	 * storing the new value, which may be a constant or a LuaFunction.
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
	 * A LuaFunction is called with (owner, arg1, arg2) and its result is used instead. Only a
	 * Double converts, truncated toward zero (2.9 gives 2), so null or any other type yields 0,
	 * which callers treat as "not given".
	 */
	public int getInteger(Object value, ListWidget owner, Object arg1, Object arg2) {
		int i = 0;
		if (value != null) {
			if (value instanceof LuaFunction) {
				value = ((LuaFunction) value).executeWithReturnValue(owner, arg1, arg2);
			}
			if (value instanceof Double) {
				i = ((Double) value).intValue();
			}
		}
		return i;
	}

	/**
	 * Same resolution as getInteger, but yields the value only if it is a List, and null
	 * otherwise.
	 */
	public List<?> getList(Object value, ListWidget owner, Object arg1, Object arg2) {
		List<?> arrayList = null;
		if (value != null) {
			if (value instanceof LuaFunction) {
				value = ((LuaFunction) value).executeWithReturnValue(owner, arg1, arg2);
			}
			if (value instanceof List<?>) {
				arrayList = (List<?>) value;
			}
		}
		return arrayList;
	}

	/**
	 * Same resolution as getInteger, but yields the value only if it is a Map, and null otherwise.
	 */
	public Map<?,?> getMap(Object value, ListWidget owner, Object arg1, Object arg2) {
		Map<?,?> map = null;
		if (value != null) {
			if (value instanceof LuaFunction) {
				value = ((LuaFunction) value).executeWithReturnValue(owner, arg1, arg2);
			}
			if (value instanceof Map<?,?>) {
				map = (Map<?,?>) value;
			}
		}
		return map;
	}
	
	@Override
	protected void onCreateView(Context context) {
		// Group indicators and dividers are turned off, so only the row and header widgets are
		// visible.
		root = new EOSLayout(context);
		listView = new ExpandableListView(context);
		listView.setGroupIndicator(null);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		expandableListAdapter = new BaseExpandableListAdapter() {

			@Override
			public Object getChild(int groupPosition, int childPosition) {
				// Concatenates the two positions, so group 1 child 12 and group 11 child 2 both
				// give "112". Binding in getChildView does not use this value.
				return "" + groupPosition + childPosition;
			}

			@Override
			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			@Override
			public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				long t0 = System.currentTimeMillis();
				long t1 = System.currentTimeMillis();
					// Widgets measure in reference units, so the pixel width is converted here and
					// the measured height is converted back to pixels at the end.
					final int pixWidth = listView.getWidth();
					final float width = pageSandbox.getAppSandbox().scale.getRefLength(pixWidth);

					final FrameLayout layout;
					if (convertView != null && convertView instanceof FrameLayout) {
						layout = (FrameLayout) convertView;
					} else {
						layout = new FrameLayout(RuntimeContext.getContext());
					}
					ListWidgetCell view = (ListWidgetCell) layout.getTag();
						// The old cell is pooled before the new lookup and detached only at
						// removeAllViews, so a row with the same identifier can take back the very
						// cell it already held.
						if (view != null) {
							returnReuseCell(view);
						}
					
					Map<?,?> rowData;

					// A row_data value or function, called with (group, child), wins over the
					// items grouped by setDataProvider.
					if (model.row_data != null)
						rowData = getMap(model.row_data, ListWidget.this, groupPosition, childPosition);
						else 
							rowData = (Map<?,?>) sectionList.get(groupPosition).getItems().get(childPosition);
					
					System.out.println("row_data\t" + (System.currentTimeMillis() - t0) / 1000.0);
					t0 = System.currentTimeMillis();
					
					int height = 0;
					if (model.row_height != null) {
						height = getInteger(model.row_height, ListWidget.this, groupPosition, childPosition);
					}
					String identifier = null;
					// rowData must be non-null here; its "identifier" entry selects the reuse pool
					// and the row_layout model.
					Object item = rowData.get("identifier");
					if (item != null && item instanceof String) {
						identifier = (String) item;
					}
					
					view = getReuseCell(identifier);
					System.out.println("getReuseCell\t" + (System.currentTimeMillis() - t0) / 1000.0);
					t0 = System.currentTimeMillis();
					
					UIModel cm = null;
					if (view == null) {
						
						// row_layout is resolved with the identifier as its first argument, and
						// the returned map is parsed into a cell model.
						if (model.row_layout != null) {
							if (identifier != null) {
								Map<String,?> cellmodelmap = (Map<String,?>) getMap(model.row_layout, ListWidget.this, identifier, null);
								if (cellmodelmap != null)
									cm = WidgetFactory.createModel(ModelDataFactory.parse(cellmodelmap));
							}
						}

						if (cm == null) {
							int len = getChildrenCount(groupPosition);
							try {
								// Chooses a template by position. With 3 rows and both templates
								// set, child 0 gets the header, child 2 the footer and child 1 the
								// body. A single-row section always gets the body template.
								if (childPosition == 0 && len > 1 && model.getHeader() != null) {
									identifier = "CellTypeHeader";
									cm = (UIModel) model.getHeader().clone();
								} else if (childPosition == len - 1 && len > 1 && model.getFooter() != null) {
									identifier = "CellTypeFooter";
									cm = (UIModel) model.getFooter().clone();
								} else {
									identifier = "CellTypeBody";
									cm = (UIModel) model.getBody().clone();
								}
							} catch (CloneNotSupportedException e) {
							}
							// A row height of 0 means none was given, so the template's own height
							// is used.
							if (height == 0) {
								height = (int) cm.getHeight().value;
							}
							// The identifier may now be a template name, so the pool is checked
							// again under it before a cell is built.
							view = getReuseCell(identifier);

						}
						if(view == null && cm != null){
							view = createReuseCell(identifier, cm);
						}
					}

					
						// Tagging the frame with its cell lets the next rebind of this frame
						// return that cell to the pool.
						layout.removeAllViews();
						layout.setTag(view);
						if (view != null) {
							layout.addView(view);
							AbstractUIWidget<?> widget = view.getWidget();
							System.out.println("createView\t" + (System.currentTimeMillis() - t0) / 1000.0);
							t0 = System.currentTimeMillis();
							if (widget != null) {
								// Layout stays suspended while data is bound, so the cell lays out
								// once on resume rather than per change.
								widget.suspendLayout();
								// The reset runs only when no grouped sections exist, that is when
								// data comes from script values and functions.
								if(sectionList.size() == 0){
									widget.doResetBeforeDataProvider();
								}
								System.out.println("doResetBeforeDataProvider\t" + (System.currentTimeMillis() - t0) / 1000.0);
								t0 = System.currentTimeMillis();
								widget.setDataProvider(rowData);
								System.out.println("setDataProvider\t" + (System.currentTimeMillis() - t0) / 1000.0);
								t0 = System.currentTimeMillis();
								widget.resumeLayout();
								System.out.println("resumeLayout\t" + (System.currentTimeMillis() - t0) / 1000.0);
								t0 = System.currentTimeMillis();
								// Measures at the list width with the requested height; the
								// frame's pixel height is then taken from the measured rect.
								ERect r = widget.measureRect(new ESize(width, height));

								widget.setCurrentRect(r);
								widget.reloadRect();
								System.out.println("reloadRect\t" + (System.currentTimeMillis() - t0) / 1000.0);
								t0 = System.currentTimeMillis();
								layout.setLayoutParams(new AbsListView.LayoutParams(pixWidth, pageSandbox.getAppSandbox().scale.getActualLength(r.height)));
							} else {
								System.err.println("widget is null");
							}

							System.out.println("getChildView\t" + (System.currentTimeMillis() - t1) / 1000.0);
							
							
						} else {
							Log.e(TAG, "cell null.");
						}
					
				
				return layout;
			}

			@Override
			public int getChildrenCount(int groupPosition) {
				int count;

				if (model.row_count != null)
					count = getInteger(model.row_count, ListWidget.this, groupPosition, null);
				else 
					count = sectionList.get(groupPosition).getItems().size();
				return count;
			}

			@Override
			public Object getGroup(int groupPosition) {
				return groupPosition;
			}

			@Override
			public int getGroupCount() {
				
				int count = 0;
				if (model.section_count != null)
					count = getInteger(model.section_count, ListWidget.this, null, null);
				else 
					count = sectionList.size();
				return count;
			}

			@Override
			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			// Without a section header template, each group is a plain zero-height view, so
			// sections take no space. Otherwise the cell is bound like a row, under the fixed
			// identifier "SectionHeader".
			@Override
			public View getGroupView(int groupPosition, boolean isExpanded, final View convertView, ViewGroup parent) {
				long t = System.currentTimeMillis();
				
				final View view;
				final int pixWidth = listView.getWidth();
				final float width = pageSandbox.getAppSandbox().scale.getRefLength(pixWidth);
				if (model.getSectionHeader() == null) {
					view = new View(listView.getContext());
					view.setLayoutParams(new AbsListView.LayoutParams(pixWidth, 0));
				} else {
					FrameLayout layout = null;
					if (convertView != null && convertView instanceof FrameLayout) {
						layout = (FrameLayout) convertView;
					} else {
						layout = new FrameLayout(RuntimeContext.getContext());
					}
					view = layout;
					Map<?,?> rowData = null;
					int height = 0;
					ListWidgetCell cell = (ListWidgetCell) layout.getTag();
					
					if (cell != null) {
						returnReuseCell(cell);
					}
					
					// When section_header_data is unset and the group lies beyond sectionList,
					// rowData stays null and is bound as null.
					if (model.section_header_data != null)
						rowData = getMap(model.section_header_data, ListWidget.this, groupPosition, null);
					else if(groupPosition < sectionList.size())
						rowData = sectionList.get(groupPosition).getHeader();
					if (model.section_header_height != null) {
						height = getInteger(model.section_header_height, ListWidget.this, groupPosition, null);
					}
					String identifier = "SectionHeader";
					cell = getReuseCell(identifier);

					UIModel cm = null;
					if (cell == null) {

						if(model.getSectionHeader() != null){
							try {
								cm = (UIModel) model.getSectionHeader().clone();
								// As with rows, a header height of 0 means none was given, so the
								// template's height is used.
								if (height == 0 && cm != null) {
									height = (int) cm.getHeight().value;
								}
								cell = createReuseCell(identifier, cm);
							} catch (CloneNotSupportedException e) {
							}
						}

					}

					layout.removeAllViews();
					layout.setTag(cell);
					if (cell != null) {
						layout.addView(cell);

						AbstractUIWidget<?> widget = cell.getWidget();
						if (widget != null) {
							widget.suspendLayout();
							if(sectionList.size() == 0){
								widget.doResetBeforeDataProvider();
							}
							widget.setDataProvider(rowData);
							widget.resumeLayout();
							ERect r = widget.measureRect(new ESize(width, height));
							widget.createView();
							widget.setCurrentRect(r);
							widget.reloadRect();

							layout.setLayoutParams(new AbsListView.LayoutParams(pixWidth, pageSandbox.getAppSandbox().scale.getActualLength(r.height)));
						} else {

							System.err.println("widget is null");

						}
						
						System.out.println("getGroupView\t" + (System.currentTimeMillis() - t) / 1000.0);
					} else {
						Log.e(TAG, "cell null.");
					}

				}
				return view;

			}

			@Override
			public boolean hasStableIds() {
				return false;
			}

			@Override
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return false;
			}

		};
		listView.setAdapter(expandableListAdapter);
		root.addView(listView);
		// The index bar is added over the list only when the model is indexable.
		if (model.isIndexable()) {
			
			root.addView(new AlphabetBar(context, listView, new AlphabetIndexListener(){

				@Override
				public int groupPosition(String tag) {
					if(model.title_index == null){
						for (int i = 0; i < sectionList.size(); i++) {
							String section = sectionList.get(i).secion;
							if (section.equalsIgnoreCase(tag)) {
								return i;
							}
						}
						return AlphabetIndexListener.UNKNOW;
					}else{
						return getInteger(model.title_index, ListWidget.this, tag, null);
					}
				}

				@Override
				public void afterPosition(int position) {
					listView.setSelectedGroup(position);
				}
				
			}));
		}
	}

	@Override
	public void scrollToIndexByTitle(String title, boolean animated) {
		int catPosition = -1;
		for (int i = 0; i < sectionList.size(); i++) {
			String section = sectionList.get(i).secion;
			if (section.equalsIgnoreCase(title)) {
				catPosition = i;
			}
		}
		final int pos = catPosition;
		if (pos != -1) {

			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.setSelectedGroup(pos);
				}

			});
		}
	}

	@Override
	public void scrollToPosition(int position) {
		final int pos = position;
		if (pos != -1) {

			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listView.smoothScrollToPosition(pos);
				}

			});
		}
	}

	@Override
	public void setDataProvider(Object obj) {
		if(obj instanceof  Map<?,?>){
			Map<?,?> dataSource = (Map<?,?>) obj;
			Map<?,?> sections = (Map<?,?>) dataSource.get("sections");
			Map<String,ListSectionModel> sectionMap = new HashMap<String,ListSectionModel>(2);
			if(sections != null){
				for (Object sec : sections.keySet()) {
					
					ListSectionModel section = new ListSectionModel((String) sec);
					Map<?,?> map = (Map<?,?>) sections.get(sec);
					if(map.get("header") != null){
						section.getHeader().putAll((Map<?,?>) map.get("header"));
					}
					if(map.get("footer") != null){
						section.getFooter().putAll((Map<?,?>) map.get("footer"));
					}
					// The order value is parsed through its string form and then truncated, so 2.0
					// gives 2 and "3.7" gives 3; a missing order gives 0.
					section.order = map.get("order") == null ? 0 :(int)Double.parseDouble(map.get("order").toString());
					sectionMap.put((String) sec, section);
				}
				
			}
			List<Map<?,?>> items = new ArrayList<Map<?,?>>();
			if(dataSource.get("items") instanceof List<?>){
				items = (List<Map<?,?>>) dataSource.get("items");
			}
			
			// Sections listed under "sections" but matched by no item still become groups, with no
			// rows.
			for (Map<?,?> item : items) {
				
				Object key = null;
				if(model.getGroupBy() instanceof String){
					key = item.get(model.getGroupBy());
				}
				if(!(key instanceof String)){
					key = "$default";
				}
				ListSectionModel sm = sectionMap.get(key);
				if(sm == null){
					sm = new ListSectionModel((String) key);
					if(sections != null){
						Map<?,?> sectionInfo = (Map<?,?>) sections.get(key);
						if(sectionInfo != null){
							sm.getHeader().putAll((Map<?,?>) sectionInfo.get("header"));
							sm.getFooter().putAll((Map<?,?>) sectionInfo.get("footer"));
						}
					}
					sectionMap.put((String) key, sm);
				}
				sm.getItems().add(item);
			}
			// The list object is refilled rather than replaced, because the adapter reads this
			// same field.
			sectionList.clear();
			sectionList.addAll(sectionMap.values());
			// Sorts ascending by order. Sections created only from items have order 0, and ties
			// keep the HashMap's unspecified iteration order.
			Collections.sort(sectionList,new Comparator<ListSectionModel>(){

				@Override
				public int compare(ListSectionModel object1, ListSectionModel object2) {
					return object1.order < object2.order ? -1 : object2.order < object1.order ? 1 : 0 ;
				}
				
			});
			// On the first load the adapter is attached and every section is expanded. Later loads
			// expand any collapsed group and notify the adapter, so every row stays visible.
			RuntimeContext.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					System.out.println("=====expandableListAdapter=============");
					if (listView.getAdapter() == null) {
						listView.setAdapter(expandableListAdapter);
						for (int i = 0; i < sectionList.size(); i++) {
							listView.expandGroup(i);
						}
					} else {
						for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
							if (!listView.isGroupExpanded(i)) {
								listView.expandGroup(i);
							}
						}
						expandableListAdapter.notifyDataSetChanged();

					}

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
		sectionList.clear();
		OSUtils.unref(model.section_header_height);
		OSUtils.unref(model.section_header_data);
		OSUtils.unref(model.section_footer_height);
		OSUtils.unref(model.section_footer_data);
		OSUtils.unref(model.section_count);
		OSUtils.unref(model.row_count);
		OSUtils.unref(model.row_data);
		OSUtils.unref(model.row_height);
		OSUtils.unref(model.index_titles);
		OSUtils.unref(model.title_index);
		
		// Destroys the widget of every created cell, including cells still in the pool.
		for(ListWidgetCell cell : allCells){
			cell.getWidget().onDestroy();
		}
	}
	
	@Override
	public void _LUA_reload() {
		expandableListAdapter.notifyDataSetChanged();
		for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
			if (!listView.isGroupExpanded(i)) {
				listView.expandGroup(i);
			}
		}
	}

	@Override
	public void reload(Integer section, Integer rowId) {
		expandableListAdapter.notifyDataSetChanged();
	}

	@Override
	public void scrollTo(int groupId, int rowId, boolean animated) {
		listView.setSelectedChild(groupId, rowId, true);
	}
	
	@Override
	public void scrollTo(int groupId, int rowId) {
		listView.setSelectedChild(groupId, rowId, true);
	}

	@Override
	public void scrollTo(int groupId) {
		listView.setSelectedGroup(groupId);
	}

	@Override
	public void closeDragDown() {
		
	}
	
	
	
	private interface AlphabetIndexListener {
		/**
		 * Returned by groupPosition when no section matches a label.
		 */
		public int UNKNOW = -1;

		public int groupPosition(String tag);
		public void afterPosition(int position);
	}

	/**
	 * A vertical strip with one label per index entry; the strip's placement is derived from the
	 * app window width and dip conversions.
	 */
	private class AlphabetBar extends LinearLayout {
		private AlphabetIndexListener listener;

		public AlphabetBar(Context context, ExpandableListView listView, AlphabetIndexListener listener) {
			super(context);

			if(model.index_titles != null){
				List<?> alphabetList = ListWidget.this.getList(model.index_titles, ListWidget.this, null, null);
				if(alphabetList != null)
					alphabet = alphabetList.toArray(new String[0]);
			}
			
			this.listener = listener;
			setOrientation(VERTICAL);
			EOSLayout.LayoutParams layoutParams = new EOSLayout.LayoutParams(OSUtils.dip2pix(50.0f), -1.0f, DeviceService.deviceService.getAppWindowSize().width
					- OSUtils.dip2pix(40.0f), 0.0f);
			setLayoutParams(layoutParams);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// Weight 1 on each label splits the bar's height equally among the labels.
			params.weight = 1.0f;
			params.gravity = Gravity.CENTER_HORIZONTAL;
			int count = alphabet.length;
			for (int i = 0; i < count; i++) {
				TextView textView = new TextView(context);
				textView.setTextColor(Color.argb(150, 150, 150, 150));
				textView.setTextSize(OSUtils.dip2pix(10.0f));
				textView.setText(alphabet[i]);
				textView.setGravity(Gravity.CENTER);
				textView.setLayoutParams(params);
				textView.setTag(i + 1);
				addView(textView);
			}
			this.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setBackgroundColor(Color.argb(30, 100, 200, 100));
						// Picks the slot with integer division. With height 520 and 26 labels each
						// slot is 20 px, so y=105 gives 5, the sixth label. Results outside the
						// range are clamped to the first or last label.
						int pos = (int) (event.getY() / (getHeight() / alphabet.length));
						if (pos > alphabet.length - 1)
							pos = alphabet.length - 1;
						else if (pos < 0)
							pos = 0;
						int p = AlphabetBar.this.listener.groupPosition(alphabet[pos]);
						if (p != AlphabetIndexListener.UNKNOW) {
							AlphabetBar.this.listener.afterPosition(p);
						}
						break;
					case MotionEvent.ACTION_UP:
						setBackgroundResource(0);
						break;
					case MotionEvent.ACTION_MOVE:

						// Adds half a slot before dividing. With 20 px slots, y=105 gives
						// (105+10)/20 = 5, and y=112 gives 6.
						int pos2 = (int) ((event.getY() + getHeight() / alphabet.length / 2) / (getHeight() / alphabet.length));
						if (pos2 > alphabet.length - 1)
							pos2 = alphabet.length - 1;
						else if (pos2 < 0)
							pos2 = 0;
						int p2 = AlphabetBar.this.listener.groupPosition(alphabet[pos2]);
						if (p2 != AlphabetIndexListener.UNKNOW) {
							AlphabetBar.this.listener.afterPosition(p2);
						}
						break;
					}
					// Consuming every event keeps the bar receiving the MOVE and UP events that
					// follow DOWN.
					return true;
				}
			});
		}

	}

	/**
	 * One section: its name, its sort order, the header and footer data, and the item maps shown
	 * as its rows.
	 */
	public static class ListSectionModel {
		private int order;
		private Map<Object,Object> header = new HashMap<Object, Object>(2);
		private Map<Object,Object> footer = new HashMap<Object, Object>(2);
		private List<Map<?,?>> items = new ArrayList<Map<?,?>>(2);
		private String secion;
		public ListSectionModel(String secion){
			this.secion = secion;
		}
		public Map<Object,Object> getHeader() {
			return header;
		}
		public void setHeader(Map<Object,Object> header) {
			this.header = header;
		}
		public Map<Object,Object> getFooter() {
			return footer;
		}
		public void setFooter(Map<Object,Object> footer) {
			this.footer = footer;
		}
		public List<Map<?,?>> getItems() {
			return items;
		}
		public void setItems(List<Map<?,?>> items) {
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
	
}
