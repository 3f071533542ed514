package com.hp.eos.android.event;

import java.util.Map;

/**
 * 应用生命周期
 */
public interface AppLifecycle {
	/**
	 * 首次新建
	 */
	void onNew() throws LuaErrorException;

	/**
	 * 已升级新模版, 仍加载原来旧模版的内容
	 */
	void onUnpacked() throws LuaErrorException;

	/**
	 * 已替换新模版,且加载新模版内容
	 */
	void onReloaded() throws LuaErrorException;

	/**
	 * 已安装
	 */
	void onInstalled() throws LuaErrorException;
	
	/**
	 * 准备
	 */
	void onReady() throws LuaErrorException;

	/**
	 * 已下载
	 */
	void onDownloaded() throws LuaErrorException;

	/**
	 * 已预加载
	 */
	void onPreloaded() throws LuaErrorException;

	/**
	 * 已打补丁
	 */
	void onPatched(String patchVer) throws LuaErrorException;
	
	/**
	 * @return 皮肤接口
	 * @throws LuaErrorException
	 */
	Map<Object, Object> skin_spec() throws LuaErrorException;
}
