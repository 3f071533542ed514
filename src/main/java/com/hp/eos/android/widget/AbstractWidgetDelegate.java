/*
 * Declares the operations a widget exposes to scripts, such as suspending and resuming layout
 * (optionally with a time and an end callback), snapshots, transform, alpha and model access. It
 * also extends the Lua index interfaces, so implementations can be read and written like Lua
 * tables.
 */
package com.hp.eos.android.widget;

import com.hp.eos.android.data.LuaImage;
import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.model.ViewModel;
import com.hp.eos.luajava.LuaTableCompatibleIndex;
import com.hp.eos.luajava.LuaTableCompatibleNewIndex;
import com.hp.eos.luajava.PackedArray;

public interface AbstractWidgetDelegate  extends Delegate, LuaTableCompatibleNewIndex, LuaTableCompatibleIndex{
	
	void resumeLayout();
	void resumeLayout(Object time);
	void resumeLayout(Object time, Object endfunc);
	void mark();
	void reset();
	void onRemove();
	void reload();
	void suspendLayout();
	LuaImage getSnapshot();
	LuaImage getContentSnapshot();
	Object getTransform();
	void setTransform(Object transform);
	float getAlpha();
	void setAlpha(float alpha);
	String getXml();
	PackedArray getRect();
	Object _LUA_getModel();
	PackedArray _LUA_getMarginOnView(ViewWidget<ViewModel> viewWidget);

}
