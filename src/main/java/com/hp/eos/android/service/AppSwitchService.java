package com.hp.eos.android.service;

import com.hp.eos.android.data.AppContext;

/**
 * 应用切换，包括切换、推入、弹出应用和弹出页面操作
 *
 */
public interface AppSwitchService {
    /**
     * Implicitly public static final: one shared instance for every caller.
     */
    AppSwitchService appSwitchService = new AppSwitchServiceImpl();

    /**
     * 切换到一个指定应用
     *
     * @param appContext 需要切换应用的上下文信息
     */
    void switchApp(AppContext appContext);

    /**
     * 推入一个应用
     *
     * @param appContext 需要推入应用的上下文信息
     */
    void pushApp(AppContext appContext);

    /**
     * 弹出一个app
     *
     * @param appContext 需要弹出app的上下文信息
     */
    void popApp(AppContext appContext);

    /**
     * 弹出一个页面
     *
     * @param appContext 上下文信息
     */
    void popPage(AppContext appContext);

    /**
     * 切换页面
     *
     * @param appContext 上下文信息
     */
    void switchPage(AppContext appContext);
}
