/*
 * A container model that holds an ordered list of child UI models, a layout mode and an overflow
 * mode, all filled from model data. mergeFromModelData lets the superclass merge first, then
 * rebuilds the children through the widget factory and maps the "layout" and "overflow" strings
 * onto the two enums. clone gives the copy its own list of cloned children, each re-parented to
 * the copy.
 */
package com.hp.eos.android.model;

import com.hp.eos.android.model.data.ModelData;
import com.hp.eos.android.utils.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

public class ViewModel extends UIModel {

    public static enum OverflowType {
        OverflowTypeNone, OverflowTypeVisible, OverflowTypeHidden, OverflowTypeScroll
    }
    
    public static enum LayoutType{
        LayoutTypeNone,
        LayoutTypeAbsolute,
        LayoutTypeFlowX,
        LayoutTypeFlowY
    }
    
    private static final long serialVersionUID = 1L;
    /**
     * Starts with capacity 2, and children keep the order the data lists them in.
     * mergeFromModelData and clone set each child's parent to its container, but addSubItem does
     * not.
     */
    private List<UIModel> subitems = new ArrayList<UIModel>(2);
    private LayoutType layout = LayoutType.LayoutTypeNone;
    public OverflowType overflow = OverflowType.OverflowTypeVisible;
    public OverflowType getOverflow() {
        return overflow;
    }

    public void setOverflow(OverflowType overflow) {
        this.overflow = overflow;
    }

    @Override
    public void mergeFromModelData(ModelData modelData) {

        super.mergeFromModelData(modelData);
        if (modelData.has("subitems")) {
            // When "subitems" is present the whole list is replaced rather than appended to; when
            // it is absent the existing children stay. Entries the factory turns into null are
            // skipped, so the list can be shorter than the data.
            subitems.clear();
            for (ModelData item : modelData.each("subitems")) {
                UIModel model = WidgetFactory.createModel(item);
                if (model != null) {
                    model.parent = this;
                    subitems.add(model);
                }
            }
        }
        if(modelData.has("layout")) {
            String layoutName= modelData.getString("layout");
            // Layout names match case-sensitively, unlike overflow below, so "Flow-X" falls to the
            // else branch and yields LayoutTypeNone.
            if("flow-x".equals(layoutName)){
                layout = LayoutType.LayoutTypeFlowX;
            } else if("flow-y".equals(layoutName)) {
                layout = LayoutType.LayoutTypeFlowY;
            } else if("absolute".equals(layoutName)) {
                layout = LayoutType.LayoutTypeAbsolute;
            } else {
                layout= LayoutType.LayoutTypeNone;
            }
        }
        
        if (modelData.has("overflow")) {
            String overflowString =modelData.getString("overflow");
            // Matching ignores case, and any unrecognised value such as "auto" falls back to
            // visible, so data never produces OverflowTypeNone.
            if("visible".equalsIgnoreCase(overflowString)){
                overflow=OverflowType.OverflowTypeVisible;
            }else if("hidden".equalsIgnoreCase(overflowString)){
                overflow=OverflowType.OverflowTypeHidden;
            }else if ("scroll".equalsIgnoreCase(overflowString)) {
                overflow=OverflowType.OverflowTypeScroll;
            } else {
                overflow=OverflowType.OverflowTypeVisible;            
           }
            
        }
    }

    public List<UIModel> getSubitems() {
        return subitems;
    }

    public void addSubItem(UIModel model){
        this.subitems.add(model);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ViewModel copy = (ViewModel) super.clone();
        // A fresh list is built so the copy does not hold the original's children. Each child is
        // cloned through its own clone and pointed at the copy as parent.
        List<UIModel> subItems = new ArrayList<UIModel>(this.subitems.size());
        for (UIModel subItem : subitems) {
            UIModel child = (UIModel) subItem.clone();
            child.parent = copy;
            subItems.add(child);

        }
        copy.subitems = subItems;
        return copy;
    }

    public LayoutType getLayout() {
        return layout;
    }

    public void setLayout(LayoutType layout) {
        this.layout = layout;
    }
    
}
