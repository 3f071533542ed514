/*
 * Turns each of the four template attributes, when given as a map, into a child UIModel through
 * ModelDataFactory.parse and WidgetFactory.createModel. The templates are kept in private fields
 * read through the getters. Any other attribute, and a template key whose value is not a map, goes
 * to UIModel's handling.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelDataFactory;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.Map;

/**
 * A list. Each of the public Object attributes is a value, or a Lua function called with the
 * widget and a section and row; header, footer, body and sectionHeader are the cell templates.
 */
public class ListModel extends UIModel {
	private static final long serialVersionUID = 1L;

	public Object section_header_height;
	public Object section_header_data;
	public Object section_footer_height;
	public Object section_footer_data;
	public Object section_count;
	public Object row_count;
	public Object row_data;
	public Object row_layout;
	public Object row_height;
	public Object index_titles;
	public Object title_index;
	/**
	 * A plain flag, unlike the Object attributes that may hold either a value or a Lua function.
	 */
	public boolean indexable;
	public Object groupBy;

	private UIModel header;
	private UIModel footer;
	private UIModel body;
	private UIModel sectionHeader;

	@Override
	@SuppressWarnings("unchecked")
	protected void mergeAttribute(String key, Object value) {
		if (value instanceof Map && ("header".equals(key) || "footer".equals(key)
				|| "body".equals(key) || "sectionHeader".equals(key))) {
			// A new template is built each time its key is merged, replacing any earlier one.
			UIModel template = WidgetFactory.createModel(ModelDataFactory
					.parse((Map<String, Object>) value));
			if ("header".equals(key)) {
				header = template;
			} else if ("footer".equals(key)) {
				footer = template;
			} else if ("body".equals(key)) {
				body = template;
			} else {
				// Reached only for sectionHeader, the last of the four keys the outer test lets
				// through.
				sectionHeader = template;
			}
		} else {
			super.mergeAttribute(key, value);
		}
	}

	public UIModel getHeader() {
		return header;
	}

	public UIModel getFooter() {
		return footer;
	}

	public UIModel getBody() {
		return body;
	}

	public UIModel getSectionHeader() {
		return sectionHeader;
	}

	public boolean isIndexable() {
		return indexable;
	}

	public Object getGroupBy() {
		return groupBy;
	}
}
