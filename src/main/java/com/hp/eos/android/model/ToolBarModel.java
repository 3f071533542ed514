/*
 * Models a tool bar whose items are rebuilt from the "subitems" list of page data.
 * mergeFromModelData first lets UIModel set the shared attributes, then replaces the whole item
 * list, filling each new item through updateItemModel. Items expose only getters; updateItemModel,
 * in the outer class, sets their private fields directly. clone gives the copy its own list but
 * shares the item objects.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A tool bar: a row of buttons and spaces.
 */
public class ToolBarModel extends UIModel {
	private static final long serialVersionUID = 1L;

	private List<ToolBarItemModel> subitems = new ArrayList<ToolBarItemModel>();

	public static enum ToolBarItemMType {
		ToolBarItemMTypeButton, ToolBarItemMTypeSpaceFill, ToolBarItemMTypeSpaceFix
	}

	/**
	 * One item: a button (label or image, onclick script), a space that fills what is left, or a
	 * space of a fixed width. Its "type" is button, spacefill or spacefix.
	 */
	public static class ToolBarItemModel implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * A new item is a button of zero width until data says otherwise.
		 */
		private ToolBarItemMType type = ToolBarItemMType.ToolBarItemMTypeButton;
		private boolean done;
		private boolean border;
		private String image;
		private PNum width = PNum.ZERO;
		private String label;
		private String onclick;

		public ToolBarItemMType getType() {
			return type;
		}

		public boolean isDone() {
			return done;
		}

		public boolean isBorder() {
			return border;
		}

		public String getImage() {
			return image;
		}

		public PNum getWidth() {
			return width;
		}

		public String getLabel() {
			return label;
		}

		public String getOnclick() {
			return onclick;
		}
	}

	/**
	 * Only keys present in data change the item, so it also updates an existing item in place. An
	 * unknown type such as "gap" makes the item a button; an absent type keeps the current one.
	 */
	public static void updateItemModel(ToolBarItemModel item, ModelData data) {
		String type = data.getString("type");
		if ("spacefill".equals(type)) {
			item.type = ToolBarItemMType.ToolBarItemMTypeSpaceFill;
		} else if ("spacefix".equals(type)) {
			item.type = ToolBarItemMType.ToolBarItemMTypeSpaceFix;
		} else if (type != null) {
			item.type = ToolBarItemMType.ToolBarItemMTypeButton;
		}
		if (data.has("done")) {
			// Boolean.parseBoolean gives true only for "true" in any case; "yes", "1" or null give
			// false.
			item.done = Boolean.parseBoolean(data.getString("done"));
		}
		if (data.has("border")) {
			item.border = Boolean.parseBoolean(data.getString("border"));
		}
		if (data.has("image")) {
			item.image = data.getString("image");
		}
		if (data.has("width")) {
			// A number 40 gives a fixed width of 40, "50%" a percentage, and unreadable text an
			// unset width.
			item.width = PNum.pnumWithObject(data.get("width"));
		}
		if (data.has("label")) {
			item.label = data.getString("label");
		}
		if (data.has("onclick")) {
			item.onclick = data.getString("onclick");
		}
	}

	@Override
	public void mergeFromModelData(ModelData modelData) {
		super.mergeFromModelData(modelData);
		if (modelData.has("subitems")) {
			// The list is cleared only when the key is present: an absent key keeps the old items,
			// and an empty list removes them all.
			subitems.clear();
			for (ModelData itemData : modelData.each("subitems")) {
				ToolBarItemModel item = new ToolBarItemModel();
				updateItemModel(item, itemData);
				subitems.add(item);
			}
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ToolBarModel copy = (ToolBarModel) super.clone();
		// A new list lets items be added to or removed from the copy without touching the
		// original; the item objects themselves stay shared.
		copy.subitems = new ArrayList<ToolBarItemModel>(subitems);
		return copy;
	}

	public List<ToolBarItemModel> getSubitems() {
		return subitems;
	}
}
