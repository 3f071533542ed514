/*
 * Declares the callbacks a page receives as it is created, readied, loaded, idled, brought to the
 * front and destroyed, plus a back-navigation hook returning a boolean; each may throw
 * LuaErrorException.
 */
package com.hp.eos.android.event;

import com.hp.eos.android.data.AppContext;

/**
 * 页面生命周期
 */
public interface PageLifecycle
{

	/**
	 * 首次新建
	 */
	void onNew() throws LuaErrorException;

	/**
	 * 创建完毕
	 */
	void onCreated(AppContext appContext) throws LuaErrorException;

	/**
	 * 准备
	 */
	void onReady() throws LuaErrorException;

	/**
	 * 加载完毕
	 */
	void onLoaded() throws LuaErrorException;

	/**
	 * 空闲
	 */
	void onIdle() throws LuaErrorException;

	/**
	 * 显示到前台
	 */
	void onFronted() throws LuaErrorException;

	/**
	 * 销毁
	 */
	void onDestroy() throws LuaErrorException;
	
	boolean onNavBack() throws LuaErrorException;
}
